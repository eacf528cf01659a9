package com.galmelio.fot2pdf.formatter.displayboxes;

import com.galmelio.fot2pdf.formatter.contentboxes.AnyContentBox;
import com.galmelio.fot2pdf.formatter.contentboxes.RawTextContentBox;
import com.galmelio.fot2pdf.tools.Status;

import java.util.Enumeration;

public class TextDisplayBox extends DisplayBox implements Cloneable
{  
    // The calculated width is the actual width of the contained text.
    // This can be different from the allocated width of the box,
    // e.g. a hyphen does not produce text width if it is at the end of a line.
    // It is saved here for later use.
    
    private double calcedwidth;
    
    public TextDisplayBox(double inWidth, double inHeight, boolean endflag, double inCalcedWidth)
    {   
        super(inWidth, inHeight, endflag);
        calcedwidth = inCalcedWidth;
    }

   public double getCalcedWidth() 
   {
      return calcedwidth;
   }
   
   /**
    * Raw text content boxes are copied so that the clone can change them on its own; all other
    * content boxes stay shared with the original.
    */
   public TextDisplayBox copy()
   {
       try
       {
           TextDisplayBox newbox = (TextDisplayBox) super.clone();
           // super.clone shares the original content list, so the clone needs a list of its own
           // before the boxes are re-added.
           newbox.clearContentBoxes();
           Enumeration contentenum = getContentBoxes().elements();
           while (contentenum.hasMoreElements())
           {
               AnyContentBox ac = (AnyContentBox) contentenum.nextElement();
               if (ac instanceof RawTextContentBox)
               {
                   newbox.addContentBox(((RawTextContentBox)ac).copy());
               }
               else
               {
                   newbox.addContentBox(ac);
               }
           }
           
           return newbox;
       }
       catch (CloneNotSupportedException e)
       {
           // Returns null on failure, so callers must check the result.
           Status.println("\rERROR! Could not duplicate TextDisplayBox!");
           return null;
       }
       
   }
   
} // class TextDisplayBox

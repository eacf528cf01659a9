/*
 * Wraps one GraphicsContentBox in a display box that is always a legal page end; the string
 * constructors build that content box and attach the image resource only when one is given.
 */
package com.galmelio.fot2pdf.formatter.displayboxes;

import com.galmelio.fot2pdf.formatter.contentboxes.GraphicsContentBox;

public class GraphicsDisplayBox extends DisplayBox
{
   public GraphicsDisplayBox(double w, double h, String s)
   {
       this(w, h, s, null);
   }
   public GraphicsDisplayBox(double w, double h, GraphicsContentBox gcb)
   {
      super(w, h, true);
      addContentBox(gcb);
   }
   public GraphicsDisplayBox(double w, double h, String s, Object ImageContent)
   {
      super(w, h, true);
      GraphicsContentBox gcb = new GraphicsContentBox(s);
      if (ImageContent != null) gcb.addResource(ImageContent);
      addContentBox(gcb);
   }

} // class GraphicsDisplayBox

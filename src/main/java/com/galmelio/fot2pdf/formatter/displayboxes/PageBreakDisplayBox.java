package com.galmelio.fot2pdf.formatter.displayboxes;

// A page break has zero width and height in itself.

public class PageBreakDisplayBox extends DisplayBox
{

   public PageBreakDisplayBox() {	super(0,0,true);	}

   /**
    * Always true, so setLegalPageEnd(false) has no effect on a page break.
    */
   public boolean isLegalPageEnd() { return true; }

} // class PageBreakDisplayBox

package com.galmelio.fot2pdf.formatter.displayboxes;

// Display box of zero width and height that carries a reference ID.

public class AnchorDisplayBox extends DisplayBox
{
   private String ref;

   /**
    * A zero-size box that is never a legal page end, so a page cannot break right after an anchor.
    */
   public AnchorDisplayBox(String reference) { super(0,0,false); ref=reference; }

   public String getReference() { return ref; }

} // class AnchorDisplayBox

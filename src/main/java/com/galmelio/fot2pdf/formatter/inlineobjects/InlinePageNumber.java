package com.galmelio.fot2pdf.formatter.inlineobjects;

import com.galmelio.fot2pdf.formatter.TextState;

public class InlinePageNumber extends InlineCharacter
{
    private String PageNumRef;
   
    public InlinePageNumber(TextState wantstate)
    {
        this("", wantstate);
    }
   
    public InlinePageNumber(String reference, TextState wantstate)
    {	
        // call the constructor of inline-character with "8" as "do-not-care" char.
        // Layout however is separately ensured by getWidth() here.
        
        super('8', wantstate); 

        PageNumRef = reference;
    }

    public double getWidth() 
    { 
        // Make page numbers "three digits" wide by returning the width as if
        // there were three digits which are less than 1000.
        
        // Assume as "average width" the width of the number "8".
        return 3.0 * this.getTextState().getSize() * 
             this.getTextState().getFont().LogicalFont().getCharWidth('8') / 1000.0; 
    }

    public String getPageNumRef() { return PageNumRef; }

} // class InlinePageNumber

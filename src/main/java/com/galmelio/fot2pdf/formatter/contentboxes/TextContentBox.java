/*
 * Holds one PDF text-showing string together with the text states in force at its start and end.
 * The getters return the stored states themselves, so justification can add word and glyph spacing
 * to them directly.
 */
package com.galmelio.fot2pdf.formatter.contentboxes;

import com.galmelio.fot2pdf.formatter.TextState;

public class TextContentBox extends AnyContentBox
{
    private TextState startstate;
    private TextState endstate;
    private String contentstring;
    
    public TextContentBox(String s,TextState ts_start,TextState ts_end)
    {
        startstate = ts_start;
        endstate = ts_end;
        contentstring = s;
    }

    public TextState getStartTextState()
    {
        return startstate;
    }    
    
    public TextState getEndTextState()
    {
        return endstate;
    } 
    
    public String getString()
    {
        return contentstring;
    }     
}

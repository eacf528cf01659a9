/*
 * Models one character of inline text with its text state, the MacRoman code used for font
 * metrics, a width fixed at construction and a kern value set later. Predicates classify it as
 * whitespace, hyphen, dash or punctuation. getWidth returns zero for hanging characters once
 * setForceHangingWidth has been called.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

import com.galmelio.fot2pdf.formatter.TextState;
import com.galmelio.fot2pdf.formatter.attachmentmarkers.ScoreMarker;
import com.galmelio.fot2pdf.formatter.attachmentmarkers.SidelineMarker;
import com.galmelio.fot2pdf.tools.Encoding;

public class InlineCharacter extends InlineObject
{
    /**
     * Marker for an inserted hyphen; the constructor encodes and measures it as an ordinary '-'.
     */
    public static char ExtraCharHyphen = (char) 65535;          // inserted hyphen
    public static char ExtraCharPageNum = (char) 65534;         // right before the inserted hyphen
    public static char ExtraCharNoBreakSpace = (char) 160;  // non-breaking space

    private TextState textstate;
    private char thechar;
    private char thechar_macroman;
    private boolean hangingflag, forcewhite;
    private double charwidth;
    private int kernvalue;

    public InlineCharacter(char c, TextState wantstate)
    {
       thechar = c;       
       thechar_macroman = (char) Encoding.MapUnicodeToMacRoman(thechar);
       
       if (isHyphenInsert()) thechar_macroman = (char) Encoding.MapUnicodeToMacRoman('-');          
       
       textstate = wantstate;       
       kernvalue = 0;             
       hangingflag = false;
       forcewhite = false;      
       // The font gives widths per 1000 units of size, so a glyph width of 500 at size 12 gives
       // 6.0.
       charwidth = textstate.getSize() * textstate.getFont().LogicalFont().getCharWidth(thechar_macroman) / 1000.0;
    }

    /**
     * Tabs and characters marked with setWhitespace count as whitespace, as well as the space and
     * the non-breaking space.
     */
    public boolean isWhitespace() { return isSpace() || thechar == '\t' || forcewhite; }

    public void setWhitespace() { forcewhite = true; }

    public boolean isHyphen() { return thechar == '-' || isHyphenInsert(); }

    public boolean isHyphenOrDash() { return thechar == '-' || thechar == 8211 || thechar == 8212; }

    public boolean isHyphenInsert() { return thechar == ExtraCharHyphen; }

    public boolean isSpace() { return thechar == ' ' || thechar == ExtraCharNoBreakSpace; }

    public boolean isHanging()

    {
        // Covers '-', inserted hyphens, two further dash code points, and '.', ';' and ','.
        return isHyphen() || isHyphenOrDash() || isPunct();
    }

    public boolean isPunct() { return thechar == '.' || thechar == ';' || thechar == ','; }

    public boolean isPossibleLineEnd() { return thechar == '/' || 

thechar == '\\'; }

 
   public char getMacRomanChar() { return thechar_macroman; }

   public char getChar() { return thechar; }

   public TextState getTextState() { return textstate; }

   public double getWidth()
   {
      // Hanging characters report zero width only after setForceHangingWidth, so they then add
      // nothing to a run's measured width.
      if (isHanging() && hangingflag) return 0;
      return charwidth;
   }

   public void setForceHangingWidth() { hangingflag = true; }

   public double getHeight() { return textstate.getSize(); }

   public String getLinkRef() { return textstate.getLinkRef(); }

   public SidelineMarker getSidelineMarker() { return textstate.getSidelineMarker(); }

   public ScoreMarker getScoreMarker() { return textstate.getScoreMarker(); }

   /**
    * Stored per 1000 of size; InlineObjectVector subtracts kern times size over 1000 from a run's
    * width.
    */
   public void setKernValue(int newkerning) { kernvalue = newkerning; }

	public int getKernValue() { return kernvalue; }

} // class InlineCharacter

/*
 * Small static helpers for repeating, padding, joining, hex-coding and splitting strings, and for
 * decoding entities. The dictionary loader uses SplitSpacedLine to split its entry lines and
 * ReplaceEscapedUnicodeString to decode their texts. The only shared field is HexTable.
 */
package com.galmelio.fot2pdf.tools;

/**
 * Some useful string manipulation functions.
 */


public class StringTools
{
    /**
     * Returns anz copies of x, or an empty string when anz is zero or negative.
     */
    public static final String sumstring(char x, int anz){ // Zeichenkette erzeugen
    StringBuffer dummy=new StringBuffer();
    for (int i=0;i<anz;i++){
            dummy.append(x);
        }
        return dummy.toString();
    }
    
    /**
     * Pads with leading zeros up to wantlength. For example, (7,3) gives "007", and a longer
     * number is returned unshortened.
     */
    public static final String intString(int value,int wantlength)
    {
        String x=Integer.toString(value);
        while (x.length()<wantlength) x=new String("0"+x);
        return x;
    }
    
    /**
     * Joins with one space, but an empty ioText takes addText alone, so the result has no leading
     * space.
     */
    public static String AddSpacedString(String ioText, String addText)
    {
        if (ioText.length()==0) ioText=addText;
        else ioText+=(" "+addText);
        return ioText;
    }
    
    /**
     * Applies the same rule, appending to the given buffer in place.
     */
    public static void AddSpacedString(StringBuffer ioText, String addText)
    {
        if (ioText.length()==0) ioText.append(addText);
        else ioText.append((" "+addText));
    }

    public static String HexTable="0123456789ABCDEF";
    
    /**
     * Expects c from 0 to 255. For example, 171 gives digits 10 and 11, which is "AB".
     */
    public static String getHexByteString(int c)
    {
		String line="";
		line+=HexTable.charAt(c/16);
	    line+=HexTable.charAt(c%16);
	    return line;
    }
    
    /**
     * Reads the first two characters as uppercase hex digits, so "AB" gives 16*10+11 = 171.
     */
    public static int readHexByteString(String s)
    {
        int x=0;
        x+=(16*HexTable.indexOf(s.charAt(0)));
        x+=HexTable.indexOf(s.charAt(1));
        return x;
    }
    
    /**
     * Decodes &amp; &lt; &gt; &quot; and decimal &#nnn; in place. An entity with any other name is
     * removed.
     */
    public static String ReplaceEscapedUnicodeString(String line)
    {
        int i=0;
        // The entity name is the text between '&' and the next ';'. For example, "&#65;" gives the
        // name "#65" and the character 'A'.
        while((i=line.indexOf('&',i))!=-1)
        {
            String charval="";
            int j=i+1;
            while(line.charAt(j)!=';') charval+=line.charAt(j++);
        
            // Zero means no character was decoded, so "&#0;" is removed like an unknown name.
            char newchar=0;
            if (charval.equals("amp")) newchar='&';
            if (charval.equals("lt")) newchar='<';
            if (charval.equals("gt")) newchar='>';
            if (charval.equals("quot")) newchar='\"';
        
            // Zeichennummer:
            if (charval.charAt(0)=='#')
            {
                try
                {
                    newchar=(char)Integer.parseInt(charval.substring(1,charval.length()));
                }
                catch(NumberFormatException e)
                {
                    newchar=0;
                }
            }
        
            if (newchar!=0)
                line=line.substring(0,i)+newchar+line.substring(j+1,line.length()); // XML-Kodierung loesen!
            else
                line=line.substring(0,i)+line.substring(j+1,line.length());
            // Stepping past the decoded character keeps an '&' produced from "&amp;" from starting
            // a new entity. After a removed entity, i already stands on the next character.
            if (newchar!=0) i++;
        }
        
        return line;
    }
    
    public static String[] SplitSpacedLine(String line)
    {
        int i=0,j=0;
        // Runs of spaces separate fields. A field opened by a double quote runs to the next
        // unescaped quote; inside it \" gives a quote, and any other backslash is kept.
        line=line.trim();
        // At most 20 fields are collected, and the rest of the line is ignored.
        String go[]=new String[20];
        while(i<line.length() && j<20)
        {
            go[j]="";
            if (line.charAt(i)=='\"')        // Anfuehrungsstriche?
            {
                i++;                        // skip
                while(i<line.length() && line.charAt(i)!='\"')
                {
                    if (line.charAt(i++)=='\\') 
                    {
                        if (i<line.length() && line.charAt(i)=='\"') go[j]+=line.charAt(i++);
                        else go[j]+=line.charAt(i-1);
                    }
                    else
                        go[j]+=line.charAt(i-1);
                }
                i++;                // skip
            }
            else
            {
                while(i<line.length() && line.charAt(i)!=' ')
                    go[j] +=line.charAt(i++);
            }
            j++;
            while(i<line.length() && line.charAt(i)==' ') i++;
        }
        // Copies the filled fields into an array of exact length, so callers can check the field
        // count.
        String out[]=new String[j];
        for (i=0;i<j;i++)
        {
            out[i]=go[i];
        }
        return out;
    }
}

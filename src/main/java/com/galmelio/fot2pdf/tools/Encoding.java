package com.galmelio.fot2pdf.tools;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * The Mac OS Roman encoding, which all non-symbol fonts use: the glyph name of each code, and the
 * code of a glyph name or of a Unicode character.
 */
public class Encoding {

    // Glyph names by code; codes below 32 and 127 have none.
    private static String[] names = new String[256];
    /**
     * Maps a glyph name to its Integer code. Filled from names at class load and never changed
     * after.
     */
    private static Hashtable codes = new Hashtable();
    private static Charset macroman = Charset.forName("x-MacRoman");

    static {
        String ascii = "space exclam quotedbl numbersign dollar percent ampersand quotesingle "
            + "parenleft parenright asterisk plus comma hyphen period slash "
            + "zero one two three four five six seven eight nine colon semicolon less equal greater question "
            + "at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z "
            + "bracketleft backslash bracketright asciicircum underscore "
            + "grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde";
        String upper = "Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute "
            + "agrave acircumflex adieresis atilde aring ccedilla eacute egrave "
            + "ecircumflex edieresis iacute igrave icircumflex idieresis ntilde oacute "
            + "ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis "
            + "dagger degree cent sterling section bullet paragraph germandbls "
            + "registered copyright trademark acute dieresis notequal AE Oslash "
            + "infinity plusminus lessequal greaterequal yen mu partialdiff summation "
            + "product pi integral ordfeminine ordmasculine Omega ae oslash "
            + "questiondown exclamdown logicalnot radical florin approxequal Delta guillemotleft "
            + "guillemotright ellipsis space Agrave Atilde Otilde OE oe "
            + "endash emdash quotedblleft quotedblright quoteleft quoteright divide lozenge "
            + "ydieresis Ydieresis fraction Euro guilsinglleft guilsinglright fi fl "
            + "daggerdbl periodcentered quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex Aacute "
            + "Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex "
            + "apple Ograve Uacute Ucircumflex Ugrave dotlessi circumflex tilde "
            + "macron breve dotaccent ring cedilla hungarumlaut ogonek caron";
        // The 95 names take codes 32 to 126, leaving 127 without a name.
        System.arraycopy(ascii.split(" "), 0, names, 32, 95);
        // The 128 names take codes 128 to 255. "space" appears a second time here, at 202.
        System.arraycopy(upper.split(" "), 0, names, 128, 128);
        // The lowest code of a name wins, so the no-break space (202) maps back to the space (32).
        for (int i = 255; i >= 0; i--) {
            if (names[i] != null) codes.put(names[i], Integer.valueOf(i));
        }
    }

    /**
     * The /Differences array naming the glyph of every code from 32 to 255, e.g.
     * [32 /space /exclam ... 128 /Adieresis ... 255 /caron].
     */
    public static String getMacRomanDifferences() {
        StringBuffer s = new StringBuffer("[");
        // Codes 0 to 31 and 127 have no name. So the array is two runs: "32 /space ..." and "128
        // /Adieresis ...".
        for (int i = 32; i < 256; i++) {
            if (names[i] == null) continue;
            // A code number starts each run that follows a gap.
            if (names[i - 1] == null) s.append(i).append(" ");
            // A line break follows every code ending in 15 (47, 63, ..., 255) to keep lines short.
            s.append("/").append(names[i]).append((i % 16 == 15) ? "\r\n" : " ");
        }
        return s.append("]").toString();
    }

    /**
     * True when the glyph of that name already sits at code charnum in Mac Roman.
     */
    public static boolean IsMacRomanEncoding(String charname, int charnum) {
        // The range check comes first, so codes outside 0 to 255 give false instead of indexing
        // outside names.
        return charnum >= 0 && charnum < 256 && charname.equals(names[charnum]);
    }

    /**
     * The Mac Roman code of a glyph name, or -1 if Mac Roman lacks it.
     */
    public static int MapNameToMacRomanEncoding(String name) {
        Integer code = (Integer) codes.get(name);
        if (code == null) return -1;
        return code.intValue();
    }

    /**
     * The Mac Roman code (0 to 255) of a character; characters that Mac Roman lacks give '?'.
     */
    public static int MapUnicodeToMacRoman(char c) {
        // The mask turns the signed byte into 0 to 255; for example byte -54 becomes 202.
        int code = String.valueOf(c).getBytes(macroman)[0] & 0xFF;
        // Codes without a glyph name (below 32, and 127) are returned as they are.
        if (names[code] == null) return code;
        // Going through the name lets a duplicate name fall back to its lowest code, so 202 gives
        // 32.
        return MapNameToMacRomanEncoding(names[code]);
    }
}

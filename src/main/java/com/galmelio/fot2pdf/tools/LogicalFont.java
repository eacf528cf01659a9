/*
 * Resolves a logical font name to an AFM metrics file through the text mapping file "fontmap.txt",
 * then parses that file for font metrics, per-character widths and kerning pairs. The constructor
 * first calls MapBaseFontToFilename, which sets the filename and may rewrite BaseName as side
 * effects, and then calls load, which fills the metric fields from "<filename>.afm". If the
 * mapping or the load fails, it maps and loads "Courier" instead and leaves correct false. Every
 * metric getter checks correct and returns a fixed fallback value when it is false. The static
 * fontmaperrorwarned flag is shared by all instances.
 */
package com.galmelio.fot2pdf.tools;

import com.galmelio.fot2pdf.parameters;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/** Represents a logical font (family-name, weight, posture, structure,
 ** proportional-width) and maps it to a real font. It loads proper font metrics
 ** from AFM-files. It is also possible to have several instances of this class.
 */
public class LogicalFont {

  // AFM-Filename for base14 fonts
  private String filename;
  /**
   * Set by load when the AFM EncodingScheme is not AdobeStandardEncoding. Widths are then stored
   * by raw character code instead of being remapped by glyph name.
   */
  private boolean symbolfontflag; 
  /**
   * Widths indexed by character code 0..255, where 0 means no glyph. GetFirstChar and GetLastChar
   * rely on that zero to find the used range.
   */
  private int [] widths;
  // resides in the character ascii 0-255
  // AFM values
  private String PostscriptFontName;
  /**
   * Kept already wrapped in brackets as "[llx lly urx ury]", ready to be written out.
   */
  private String BBox;
  private int CapHeight;
  private int Ascent;
  /**
   * Always stored as zero or negative, because load negates a positive Descender.
   */
  private int Descent;
  /**
   * Set to 32 (nonsymbolic) at the start of load, and changed to 4 (symbolic) by a non-standard
   * EncodingScheme line.
   */
  private int Flags;
  private int StemV;
  private int ItalicAngle;
  private int UnderlinePosition;
  private int UnderlineThickness;
  private int xheight;

  /**
   * Starts as the requested name. After a mapping match it holds the lowercase name from the map,
   * and on fallback it holds "Courier". isBase14 tests this value.
   */
  private String BaseName;

  // Mapping filename
  private static String MappingFilename="fontmap.txt";
  /**
   * Static, so the missing-fontmap message is printed at most once for all instances. load also
   * checks it to suppress its own parse-error message.
   */
  private static boolean fontmaperrorwarned=false;
  
  // Loading a font OK or just Courier
  private boolean correct;

  // KernTable
  private Hashtable kerntable;

  /** Constructor, with one parameter, the basename (Family-Weight-Posture)
   ** Proportional-width is ignored...
   */
  public LogicalFont (String inBaseName) {
    Debugfile.add("LogicalFont: Init starting..."+inBaseName);
    BaseName=inBaseName;
    widths=new int[256];
    kerntable=new Hashtable();
    correct=false;
    symbolfontflag=false;
    // MapBaseFontToFilename also writes the filename and BaseName fields itself. A null result
    // means no usable mapping or a missing .afm file.
    filename = MapBaseFontToFilename(BaseName);
    if (filename==null) {
      // try Courier instead
      BaseName="Courier";
      filename = MapBaseFontToFilename(BaseName);
      // correct stays false on both fallback paths, so the getters return their fixed defaults
      // even when this Courier load succeeds.
      load(); // now it has to work!
    } else {
      // This is the only path that sets correct to true: the requested font was both mapped and
      // parsed.
      if (load()) correct=true;
      else { // try courier
        BaseName="Courier";
        filename = MapBaseFontToFilename(BaseName);
        load(); // now it has to work!
      }
    }
    Debugfile.add("LogicalFont: Init done, correct = "+correct);
  }
  
  /** Constructor, with 5 parameter, the 5 parts Family, Weight, Posture,
   ** Structure, Proportional-width (last two are ignored)
   */
  public LogicalFont (String inFamilyName,
                      String inWeight,
                      String inPosture,
                      String inStructure,
                      String inPropWidth) {
    // Structure and proportional width are passed along, but getBaseName does not use them.
    this(getBaseName(inFamilyName,inWeight,inPosture,inStructure,inPropWidth));
  }
  
  /** returns true if a font could be determined without
   ** problems or false if the course font was used
   */
  public boolean isOK () {
    return correct;
  }
  
  /** returns kerning between two chars, 0 char is a valid input!
   ** positiv values mean the chars must be pullet together
   */
  public int kernvalue (char c1, char c2) {
    // The key packs both codes as c1*0x100+c2, the same way load builds it. For example, 'A' (65)
    // and 'V' (86) give 65*256+86 = 16726. Any pair that is not in the table yields 0.
    Integer x=(Integer)(kerntable.get(new Integer(c1*0x100+c2)));
    if (x!=null) return x.intValue();
    return 0;
  }
  
  /** Returns the filename (without .AFM), according to fontmap.txt 
   */
  public String getFilename () {
    return filename;
  }
  
  /** Is this one of the base 14 fonts?
   */
  public boolean isBase14 () {
    // The comparison ignores case because BaseName may hold the lowercase name taken from the
    // mapping file.
    if (BaseName.equalsIgnoreCase("Courier") ||
        BaseName.equalsIgnoreCase("Courier-Bold") ||
        BaseName.equalsIgnoreCase("Courier-Oblique") ||
        BaseName.equalsIgnoreCase("Courier-BoldOblique"))
      return true;
    if (BaseName.equalsIgnoreCase("Helvetica") ||
        BaseName.equalsIgnoreCase("Helvetica-Bold") ||
        BaseName.equalsIgnoreCase("Helvetica-Oblique") ||
        BaseName.equalsIgnoreCase("Helvetica-BoldOblique"))
      return true;
    if (BaseName.equalsIgnoreCase("Times-Roman") ||
        BaseName.equalsIgnoreCase("Times-Bold") ||
        BaseName.equalsIgnoreCase("Times-Italic") ||
        BaseName.equalsIgnoreCase("Times-BoldItalic"))
      return true;
    if (BaseName.equalsIgnoreCase("Symbol") ||
        BaseName.equalsIgnoreCase("ZapfDingbats"))
      return true;
    return false;
  }
  
  /** Is this defined as specific Symbol font
   */
  public boolean isSymbolfont () {
    return symbolfontflag;
  }
  
  /** Combine the parts to a basename in form Family-Weight-Posture.
   */
  public static String getBaseName (String inFamilyName,
                                    String inWeight,
                                    String inPosture,
                                    String inStructure,
                                    String inPropWidth) {
    Debugfile.add("LogicalFont: GetBaseName <"+inFamilyName+"/"+inWeight+"/"+inPosture+"/"+inStructure+"/"+inPropWidth+">");
    // An empty or "normal" posture counts as upright and adds nothing. Posture is appended with no
    // separator and is not trimmed. For example, ("Times","Bold","Italic") becomes
    // "Times-BoldItalic", and ("Helvetica","Bold","") becomes "Helvetica-Bold".
    if (inPosture.length()==0||inPosture.equalsIgnoreCase("normal")) inPosture="upright";
    String name=inFamilyName.trim()+"-";
    name+=inWeight.trim();
    if (!inPosture.equals("upright")) name+=inPosture;
    Debugfile.add("LogicalFont: GetBaseName mapped to "+name);
    return name;
  }
  
  // --- private methods -----------------------------------------------------------
  // Map the baseFontName to a filename, and return it.
  private String MapBaseFontToFilename (String lookBaseFontName) {
    Debugfile.add("LogicalFont: Mapping started, searching: "+lookBaseFontName);
    // Lowercasing matches the lowercased map entries, so the lookup ignores case.
    lookBaseFontName=lookBaseFontName.toLowerCase();
    String nameline=null;
    filename=null;
    // This local shadows the field. It only stops the read loop at the first matching name line
    // and does not affect isOK.
    boolean correct=false;
    // The mapping file is looked up first as a relative path and then under the base directory.
    String usefilename=MappingFilename;
    if (!GenericTools.existsFile(usefilename))
      usefilename=parameters.getBaseDirectory()+MappingFilename;
    if (!GenericTools.existsFile(usefilename)) {
      if (!fontmaperrorwarned) {
        Status.println("\rERROR!   No fontmapping possible! Fontmap.txt is missing or path (-D) not set?");
        Status.println("\r         Using Courier...");
        fontmaperrorwarned=true;
      }
      return null;
    }
    BufferedReader in=null;
    try {
      in=new BufferedReader(new FileReader(usefilename));
      while (!correct) {
        String line=in.readLine();
        if (line==null) break;
        line=line.trim();
        // Blank lines and lines starting with ';' are comments. Lines with neither a space nor '='
        // are skipped.
        if (line.length()==0||line.charAt(0)==';') continue;
        if (line.indexOf(' ')==-1&&line.indexOf('=')==-1) continue;
        Debugfile.add("Checking line: <"+line+">");
        String part1="";
        String part2="";
        boolean issubst=false;
        // The key ends at the first space or the first '=', whichever comes earlier. For example,
        // "arial=helvetica" has no space, so it is cut at the '='.
        int removechars=line.indexOf(" ");
        if (line.indexOf("=")<removechars&&line.indexOf("=")>-1||
            removechars==-1) removechars=line.indexOf("=");
        // For a quoted key, removechars skips the key plus both quotes. For example, "\"Times
        // New\" tnr" gives the key "Times New" and removechars 11.
        if (line.startsWith("\"")) {
          part1=(line.substring(1,line.indexOf('\"',1)));
          removechars=part1.length()+2;
        } else if (line.startsWith("'")) {
          part1=(line.substring(1,line.indexOf('\'',1)));
          removechars=part1.length()+2;
        } else {
          part1=line.substring(0,removechars);
        }
        line=line.substring(removechars).trim();
        // A leading '=' after the key marks a substitution line. Anything else is a name-to-file
        // line.
        issubst=(line.charAt(0)=='=');
        if (issubst) line=line.substring(1).trim();
        if (line.startsWith("\"")) {
          part2=(line.substring(1,line.indexOf('\"',1)));
        } else if (line.startsWith("'")) {
          part2=(line.substring(1,line.indexOf('\'',1)));
        } else {
          part2=line;
        }
        part1=part1.toLowerCase();
        // A substitution replaces the first occurrence of the key in the search name and only
        // affects lines read after it. For example, a search for "arial-bold" with "arial =
        // helvetica" becomes "helvetica-bold", which a later line "helvetica-bold hvb" then
        // matches, giving filename "hvb".
        if (issubst) {
          Debugfile.add("Substitution..."+line);
          String stext=part1;
          String rtext=part2.toLowerCase();
          int p=lookBaseFontName.indexOf(stext);
          if (p>=0) {
            lookBaseFontName=lookBaseFontName.substring(0,p)+rtext+lookBaseFontName.substring(p+stext.length(),lookBaseFontName.length());
            Debugfile.add("Yap, now: <"+lookBaseFontName+">");
          }
        } else {
          // A name line must equal the whole (possibly substituted) search name. On a match,
          // BaseName takes the map's lowercase name.
          nameline=part1;
          Debugfile.add("Nameline: <"+nameline+">");
          if (nameline.compareTo(lookBaseFontName)==0) {
            Debugfile.add("Font-Loading: Found! Taking filename...");
            filename=part2;
            BaseName=nameline;
            correct=true;
          } else {
            Debugfile.add("Font-Loading: not found, next please...");
          }
        }
      }
      Debugfile.add("Fontmap done, result: "+correct);
    } catch (IOException ef) {
    } finally {
      try { if (in!=null) in.close(); } catch (IOException ef) { }
    }
    if (filename==null) {
      // When nothing matched, BaseName still holds the requested name, so this test uses it and
      // not the substituted search name.
      if (isBase14()) {
        Status.println("\rWARNING! A base14 font ("+lookBaseFontName+") could not be found!");
        Status.println("\r         Maybe wrong path/filename in fontmap.txt? Using Courier...");
      } else {
        Status.println("\rWARNING! No font mapping for '"+lookBaseFontName+"' found!");
        Status.println("\r         Please check fontmap.txt! Using Courier...");
      }
    } else {
      // check if the mapped filename is available
      if (!GenericTools.existsFile(filename+".afm"))
        filename=parameters.getBaseDirectory()+filename;
      if (!GenericTools.existsFile(filename+".afm")) {
        Status.println("\rWARNING! Font-mapping for '"+lookBaseFontName+"' did not give correct filename!");
        Status.println("\r         Maybe wrong path/filename in fontmap.txt? Using Courier...");
        // Returning null makes the constructor fall back to Courier.
        filename=null;
      }
    }
    return filename;
  }
  
  public boolean load () {
    Debugfile.add("LogicalFont: Loading started..."+BaseName);
    BufferedReader afmfile=null;
    try {
      // default flag values
      Flags=32;
      Debugfile.add("Yep, Font available! Reading it...<"+filename+">");
      afmfile=new BufferedReader(new FileReader(filename+".afm"));
      boolean done=false;
      while (!done) {
        String line=afmfile.readLine();
        if (line==null) break;
        // Parse file...
        if (line.startsWith("EncodingScheme")) {
          // Offset 15 skips "EncodingScheme" and one space. The fixed offsets below work the same
          // way: for example, "FontName Times-Roman" yields "Times-Roman". Since AFM headers come
          // before the C lines, the symbolic flag is known before any width is stored.
          if (!line.substring(15,line.length()).equals("AdobeStandardEncoding")) {
            Flags=4; // Symbolic
            symbolfontflag=true;
          }
        }
        if (line.startsWith("FontName"))
          PostscriptFontName=line.substring(9,line.length());
        if (line.startsWith("FontBBox"))
          BBox="["+line.substring(9,line.length()).trim()+"]";
        if (line.startsWith("Ascender")) {
          // An unparsable value leaves the field at its previous value, which is 0 on a fresh
          // instance.
          try { Ascent=Integer.parseInt(line.substring(9,line.length()).trim()); }
          catch (NumberFormatException e1) { }
        }
        if (line.startsWith("Descender")) {
          try { Descent=Integer.parseInt(line.substring(10,line.length()).trim()); }
          catch (NumberFormatException e1) { }
          if (Descent>0) Descent=-Descent;
        }
        if (line.startsWith("CapHeight")) {
          try { CapHeight=Integer.parseInt(line.substring(10,line.length()).trim()); }
          catch (NumberFormatException e1) { }
        }
        if (line.startsWith("XHeight")) {
          try { xheight=Integer.parseInt(line.substring(8,line.length()).trim()); }
          catch (NumberFormatException e1) { }
        }
        if (line.startsWith("UnderlinePosition")) {
          try { UnderlinePosition=Integer.parseInt(line.substring(18,line.length()).trim()); }
          catch (NumberFormatException e1) { }
        }
        if (line.startsWith("UnderlineThickness")) {
          try { UnderlineThickness=Integer.parseInt(line.substring(19,line.length()).trim()); }
          catch (NumberFormatException e2) { }
        }
        if (line.startsWith("ItalicAngle")) {
          // The angle is parsed as a double and truncated toward zero, so -12.5 becomes -12.
          try { ItalicAngle=(int)(Double.parseDouble(line.substring(11,line.length()).trim())); }
          catch (NumberFormatException e2) { }
        }
        if (line.startsWith("StdVW")) {
          try { StemV=Integer.parseInt(line.substring(6,line.length()).trim()); }
          catch (NumberFormatException e2) { }
        }
        // In the shown line, the code is 58, the name is "colon" and the width is 333. The N and
        // WX values are read up to the next space, so each must be followed by one.
        if (line.startsWith("C ")) { // C 58 ; WX 333 ; N colon ; B 125 -13 168 376 ;
          int p=line.indexOf(";");
          if (p>0) {
            int charnum;
            // An unparsable code becomes 0. A code of -1, which marks an unencoded glyph, parses
            // normally and is filtered out by the branches below.
            try { charnum=Integer.parseInt(line.substring(2,p).trim()); }
            catch (NumberFormatException e1) { charnum=0; }
            p=line.indexOf("; N ");
            if (p>0) {
              String charname=line.substring(p+4,line.indexOf(" ",p+4)).trim();
              p=line.indexOf("; WX ");
              if (p>0) {
                int width;
                try { width=Integer.parseInt(line.substring(p+5,line.indexOf(" ",p+5)).trim()); }
                catch (NumberFormatException e1) { width=1000; }
                if (symbolfontflag) {
                  Debugfile.add("symbol-map for "+charnum);
                  // Symbol fonts keep their raw codes, but only codes 1..255 are stored.
                  if (charnum>0&&charnum<256) widths[charnum]=width;
                } else { 
                  // If Encoding accepts the code for this glyph name, the width goes to that code.
                  // Otherwise it is relocated by name, and names that map to 0 or below are
                  // dropped.
                  if (Encoding.IsMacRomanEncoding(charname,charnum)) {
                    Debugfile.add("id-mapping for '"+charname+"' to "+Integer.toString(width));
                    widths[charnum]=width;
                  } else {
                    int c=Encoding.MapNameToMacRomanEncoding(charname);
                    if (c>0)
                      widths[c]=width;
                    else
                      Debugfile.add("Could not look up '"+charname+"'");
                  }
                }
              }
            }
          }
        }
        // KPX Aacute Ocircumflex -20
        if (line.startsWith("KPX ")) {
          // This skips spaces, reads the first glyph name, then skips to the second name and
          // finally to the value. For example, "KPX A V -80" gives A, V and kernval 80. The sign
          // is inverted so that positive means tighter.
          int p=4;
          while (line.charAt(p)==' ') p++;
          String char1=line.substring(p,line.indexOf(" ",p));
          while (line.charAt(p)!=' ') p++;
          while (line.charAt(p)==' ') p++;
          String char2=line.substring(p,line.indexOf(" ",p));
          while (line.charAt(p)!=' ') p++;
          while (line.charAt(p)==' ') p++;
          int kernval=0;
          try { kernval=-Integer.parseInt(line.substring(p,line.length()).trim()); }
          catch (NumberFormatException e1) { kernval=0; }
          // Zero kerns are not stored, and a pair with an unmappable name is dropped. A later pair
          // with the same codes overwrites an earlier one.
          if (kernval!=0) {
            Debugfile.add("- Adding to Kerntable: -"+char1+"- / -"+char2+"- value: "+kernval);
            int c1=Encoding.MapNameToMacRomanEncoding(char1);
            int c2=Encoding.MapNameToMacRomanEncoding(char2);
            if (c1>0 && c2>0) 
              kerntable.put(new Integer(c1*0x100+c2),new Integer(kernval));
          }
        }
      }
      // true means the file was read to its end. Fields that never appeared keep their earlier
      // values.
      return true;
    } catch (IOException e1) {
      // first time fontmaperrorwarned is false
      if (!fontmaperrorwarned)
        Status.println("\rERROR!   Parsing AFM-file for '"+BaseName+"' failed! Using Courier...");
      return false;
    } finally {
      try { if (afmfile!=null) afmfile.close(); } catch (IOException e1) { }
    }
  }

  /** returns the first char in the chars Array
   */
  public int GetFirstChar() {
    // Returns the lowest code with a nonzero width, or 255 when all widths are zero.
    int i=0;
    while (widths[i]==0&&i<255) i++;
    return i;
  }

  /** returns the last char in the chars Array
   */
  public int GetLastChar() {
    // Returns the highest code with a nonzero width, or 0 when all widths are zero.
    int i=255;
    while (widths[i]==0&&i>0) i--;
    return i;
  }
  
  /** returns the chars Widths Array (in form [ 100 0 100 43 430 999 ] )
   */
  public String GetWidthsArray() {
    String line="";
    int c=0;
    // The last code is left out of the loop and appended afterwards, so there is no trailing
    // space. A line break follows every 16 values. For example, widths 250, 333 and 408 at codes
    // 32..34 give "[\r\n250 333 408\r\n]".
    for (int i=GetFirstChar();i<GetLastChar();i++) {
      line+=Integer.toString(widths[i])+" ";
      c++;
      if (c%16==0) line+="\r\n";
    }
    return new String("[\r\n"+line+Integer.toString(widths[GetLastChar()])+"\r\n]");
  }

  /** returns the Postscriptfontname (famlyname-weight)
   */    
  public String GetPostscriptFontName() {
    // This also returns "Courier" when the AFM file had no FontName line.
    if (correct&&PostscriptFontName!=null) return PostscriptFontName;
    return "Courier";
  }

  /** returns the ascent  
   */    
  public int GetAscent() {
    // Like the getters below, this returns a fixed fallback value whenever correct is false.
    if (correct) return Ascent;
    return 629;
  }

  /** descent is negativ
   */    
  public int GetDescent() {
    if (correct) return Descent;
    return -157;
  }

  /** capital Heigth
   */    
  public int GetCapHeight() {
    if (correct) return CapHeight;
    return 562;
  }

  /** STEMV, taken from StdVW
   */    
  public int GetStemV() {
    if (correct) return StemV;
    return 100;
  }
  
  /** italic-angle from Metrics 
   */    
  public int GetItalicAngle() {
    if (correct) return ItalicAngle;
    return 0;
  }
  
  /** flags (Fixedwidth=1,serif=2,symbolic=4,nonsymbolic=32,italic=64)
   */    
  public int GetFlags() {
    if (correct) return Flags;
    // Without a loaded font, the flags are those of Courier.
    return 35; // fixed-width, serif, nonsymbolic
  }

  /** underline position
   */    
  public int GetUnderlinePosition() {
    if (correct) return UnderlinePosition;
    return -100;
  }

  /** underline thickness
   */    
  public int GetUnderlineThickness() {
    if (correct) return UnderlineThickness;
    return 50;
  }

  /** x-height
   */    
  public int GetXHeight() {
    if (correct) return xheight;
    return 425;
  }

  /** font bounding box from the FontBBox entry
   */    
  public String GetBBox() {
    if (correct&&BBox!=null) return BBox;
    return("[-28 -250 628 805]");
  }

  /** Return Charwidth for Char ascii
   */
  public int getCharWidth (char ascii) {
    // The code must be below 256, the length of widths. Without a loaded font, every character is
    // 600 wide.
    if (correct) return widths[ascii];
    return 600;
  }
}

/*
 * Reads one page of an existing PDF and turns it into a content-stream string plus a set of
 * resource entries that another PDF being written can paint. The constructor finds the
 * cross-reference table from the file's trailing "startxref", walks Root, Pages and Kids down to
 * the requested page, and takes the visible size from MediaBox and CropBox. It then decodes the
 * page's content streams, copies the resource objects into the output file under new names, and
 * rewrites the names used in the content. Every lookup repositions the single shared
 * RandomAccessFile, so callers save and restore the file pointer around nested copies. Read
 * problems set the shared error flag instead of throwing; afterwards getWidth, getHeight,
 * getResources and getPaintString expose the result.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.tools.StringTools;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/** Helper class for including PDF
 */
public class PDFincludedpdf 
{
    /**
     * Each entry begins with a one-letter type code; the layout is described at getResources. Only
     * the constructor fills it.
     */
    HashSet NeededResources; /**< contains resources that must be included */
    /**
     * Together with a source object number, this is the key for the output file's copied-object
     * cache used by copy_anything_complete.
     */
    String workfilename; /**< name of file in on import */

    /**
     * Decoded page content after resource-name rewriting; it stays empty when the page could not
     * be read.
     */
    String content;
    /**
     * Both sizes start at 1.0, so getPaintString still divides by a nonzero value if reading stops
     * before the boxes are parsed.
     */
    double w;
    double h;
    /**
     * Byte offset of the newest cross-reference section, read from the file's tail; goobject
     * starts every lookup from here.
     */
    int startxref;
    /**
     * Set by the low-level read helpers on I/O failure or end of file; the parsing loops test it
     * so they stop instead of spinning.
     */
    boolean error;

    /**
     * The one handle shared by all parsing helpers; its file pointer is the parser's current
     * position.
     */
    private RandomAccessFile inpdf;

    public PDFincludedpdf(PDFoutfile pdf, String filename)
    {
        // Page numbers are 1-based, so the first page is the default.
        this(pdf,filename, 1 );
    }
    /**
     * Does all the work at construction time; on any failure it prints a message and returns with
     * content still empty.
     */
    public PDFincludedpdf(PDFoutfile pdf,
                          String filename,
                          int pagenum  ) {
        workfilename = filename;
        Status.print("...reading included PDF...");

        h=1.0;
        w=1.0;
        content = "";
        NeededResources = new HashSet();
        error = false;
        // levelstartpage starts at 1, so page 0 could never be matched in the page-tree walk.
        if (pagenum == 0) {
            Status.println("\rWARNING! Included PDF - internal error (#1): No page no. 0 possible!");
            error = true;
            return;
        }

        try {
            inpdf = new RandomAccessFile(filename, "r");
            String firstline = inpdf.readLine();
            // A non-PDF file returns here with content empty and error still false.
            if (firstline == null || !firstline.startsWith("%PDF-1")) {
                Status.println("\rERROR! File \""+filename+"\" is not a valid PDF-file!");
                return;
            }
            // Steps back one byte at a time from the end, reading a line at each position, until a
            // line equals "startxref"; the next line holds the offset of the last xref section.
            long l = inpdf.length();
            do {
                l--;
                inpdf.seek(l);
            } while (!inpdf.readLine().equals("startxref"));
            startxref = readint( inpdf.readLine() );
            seek(startxref);
            String trailerline;
            // Skips the xref entries so that readdictionary starts right at the trailer
            // dictionary.
            while (((trailerline = inpdf.readLine()) != null) && !trailerline.equals("trailer")) { /* discard */ }
            pdfdict trailer = readdictionary();
            pdfobjectref rootref = (pdfobjectref) trailer.get("/Root");
            if (rootref ==null) {
                Status.println ("\rWARNING! Included PDF - internal error (#2)");
                return;
            }
            // follow seeks to the object's offset and consumes its "N G obj" line, so the next
            // read is the object body.
            rootref.follow();
            pdfdict root = readdictionary();
            pdfobjectref pagesref = ((pdfobjectref) (root.get("/Pages")));
            if (pagesref==null) {
                Status.println ("\rWARNING! Included PDF - internal error (#3)");
                return;
            }
            pagesref.follow();
            Object check;
            int i;
            pdfarray cropbox = null;
            pdfarray mediabox = null;
            Object resources=null;
            boolean ispage=false;
            pdfdict pageobj = readdictionary();
            // The 1-based number of the first page below the Pages node currently held in pageobj.
            int levelstartpage=1;
            // Each pass handles one Pages node: it inherits CropBox, MediaBox and Resources,
            // checks the range, then scans Kids. Example: for page 5 with kids of Count 3 and
            // Count 7, the first kid fails 5 <= 3, so levelstartpage becomes 4; the second passes
            // 5 <= 10, and the next pass descends into it.
            while ((!error)&&(!ispage)) {
                if (pageobj.get("/CropBox")!=null)
                    cropbox = (pdfarray) pageobj.get("/CropBox");
                if (pageobj.get("/MediaBox")!=null)
                    mediabox = (pdfarray) pageobj.get("/MediaBox");
                if (pageobj.get("/Resources")!=null)
                    resources = pageobj.get("/Resources");
                if (pageobj.get("/Count") ==null) {
                    Status.println ("\rWARNING! Included PDF - internal error (#10)");
                    error=true; return;
                }
                int thiscount = readint( (String) pageobj.get("/Count") );
                // A node covers pages levelstartpage through levelstartpage+Count-1; a page beyond
                // that range does not exist below it.
                if (pagenum > levelstartpage + thiscount -1) {
                    Status.println("\rWARNING! Included PDF - internal error (#11): Desired page not available!");
                    error = true;
                    return;
                }
                check = pageobj.get("/Kids");
                if (! (check instanceof pdfarray)) {
                    Status.println("\rWARNING! Included PDF - internal error (#4): Pages-object does not have Kids?");
                    error=true; return;
                }
                pdfarray kidsarray = (pdfarray) check;

                for (int j = 0; j< kidsarray.size(); j++) {
                    ((pdfobjectref) kidsarray.elementAt(j)).follow();
                    pageobj = readdictionary();
                    check = pageobj.get("/Type");
                    // A leaf counts as one page; an intermediate node either contains the target
                    // or skips its whole Count.
                    ispage = (check instanceof String)&&(((String) check).equals("/Page"));
                    if (ispage) 	{
                        if (levelstartpage==pagenum) {
                            ispage=true;
                            break;
                        }
                        levelstartpage++;
                    } else {
                        int count = readint((String) pageobj.get("/Count"));
                        if (pagenum <= levelstartpage + count-1)
                            break;
                        levelstartpage += count;
                    }
                }
            }
            // Entries on the leaf page override the values inherited from its ancestors.
            if (pageobj.get("/CropBox")!=null)
                cropbox = (pdfarray) pageobj.get("/CropBox");
            if (pageobj.get("/MediaBox")!=null)
                mediabox = (pdfarray) pageobj.get("/MediaBox");
            if (pageobj.get("/Resources")!=null)
                resources = pageobj.get("/Resources");

            // MediaBox must come from the leaf or from one of its ancestors.
            double x1 = readdouble( (String) mediabox.elementAt(0));
            double y1 = readdouble( (String) mediabox.elementAt(1));
            double x2 = readdouble( (String) mediabox.elementAt(2));
            double y2 = readdouble( (String) mediabox.elementAt(3));
            if (cropbox!=null) {
                double x3 = readdouble( (String) cropbox.elementAt(0));
                double y3 = readdouble( (String) cropbox.elementAt(1));
                double x4 = readdouble( (String) cropbox.elementAt(2));
                double y4 = readdouble( (String) cropbox.elementAt(3));
                // The visible area is the intersection of the two boxes. Example: MediaBox 0 0 612
                // 792 with CropBox 36 36 576 756 gives w=540 and h=720.
                if (x3>x1) x1=x3;
                if (y3>y1) y1=y3;
                if (x4<x2) x2=x4;
                if (y4<y2) y2=y4;
            }
            w = x2-x1;
            h = y2-y1;
            Object o = pageobj.get("/Contents");
            if (o==null) {
                Status.println("\rWARNING! Included PDF is an empty page!");
                return;
            }
            String c = "";

            // "re W n" sets the clip to the w by h rectangle without painting it; the translation
            // that follows moves the box corner onto that rectangle's origin.
            if (cropbox!=null) {
                c = c +"0 0 "+w+" "+h+" re W n ";
            }
            // With the example box this emits "1 0 0 1 -36 -36 cm", so the point (36,36) in the
            // page lands at (0,0).
            if (x1!=0 || y1!=0)
                c = c+"1 0 0 1 "+GenericTools.round6string(-x1)+" "+GenericTools.round6string(-y1)+" cm ";

            // Contents may be one stream reference or an array of them; a space is appended after
            // each stream, so tokens at stream boundaries do not merge.
            if (o instanceof pdfarray) {
                pdfarray contentsarr = (pdfarray) o;
                for (i=0; i< contentsarr.size(); i++) {
                    c+= getstream( (pdfobjectref) contentsarr.elementAt(i) )+" ";
                }
            } else {
                c += getstream( (pdfobjectref) o )+" ";
            }

            // readdict follows an indirect Resources entry, and it returns null for any
            // sub-dictionary that is absent.
            pdfdict res     = readdict( resources );
            // ProcSet names are recorded as "p" plus the name and have no object to copy.
            pdfarray procset = readarray( res.get("/ProcSet") );
            if (procset!=null) {
                for (i=0; i<procset.size(); i++) {
                    NeededResources.add( new String("p"+procset.elementAt(i)));
                }	    
            }
            // Maps a type letter plus the source name to the name allocated by the output file;
            // the rewrite loop below consumes it.
            Hashtable namemapper = new Hashtable();
            pdfdict extgstate = readdict(res.get("/ExtGState"));
            if (extgstate!=null) {
                Enumeration e = extgstate.keys();

                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String newname = pdf.GetNextExtGStateName();
                    pdfobjectref dest = (pdfobjectref) extgstate.get(name);
                    namemapper.put(new String("g"+name), newname);
                    // Copies the object and everything it references, reusing an earlier copy of
                    // the same object from this file when one exists.
                    PDFobject gscopy = copy_anything_complete(pdf, dest);
                    NeededResources.add( new String("g"+newname+" "+gscopy.getRefID() ));
                }
            }
            pdfdict font = readdict(res.get("/Font"));
            if (font!=null) {
                Enumeration e = font.keys();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String newname = pdf.GetNextFontName();
                    pdfobjectref dest = (pdfobjectref) font.get(name);
                    namemapper.put(new String("f"+name), newname);
                    // Fonts go through copy_font so that the copied font dictionary's /Name
                    // carries the new name.
                    PDFobject fontcopy = copy_font(pdf, dest, newname);
                    NeededResources.add( new String("f"+newname+" "+fontcopy.getRefID() ));
                }
            }
            pdfdict xobject = readdict(res.get("/XObject"));
            if (xobject!=null) {
                Enumeration e = xobject.keys();

                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String newname = pdf.GetNextXObjectName();
                    pdfobjectref dest = (pdfobjectref) xobject.get(name);
                    namemapper.put(new String("x"+name), newname);
                    PDFobject xobjectcopy = copy_anything_complete(pdf, dest);
                    NeededResources.add( new String("x"+newname+" "+xobjectcopy.getRefID() ));
                }

            }
            pdfdict colorspace = readdict(res.get("/ColorSpace"));
            if (colorspace!=null) {
                Enumeration e = colorspace.keys();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String newname = pdf.GetNextColorSpaceName();
                    Object dest = colorspace.get(name);
                    namemapper.put(new String("c"+name), newname);
                    // An indirect color space becomes its own object; a direct name or array is
                    // written inline, with any references inside the array replaced first.
                    if (dest instanceof pdfobjectref) {
                        PDFobject colorspacecopy = copy_anything_complete(pdf, dest);
                        NeededResources.add( new String("c"+newname+" "+colorspacecopy.getRefID() ));
                    } else { /* a name or an array, written in place */
                        if (dest instanceof pdfarray) copy_arraycontent(pdf, (pdfarray) dest);
                        NeededResources.add( new String("c"+newname+" "+dest ));
                    }
                }

            }
            pdfdict pattern = readdict(res.get("/Pattern"));
            if (pattern!=null) {
                Enumeration e = pattern.keys();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String newname = pdf.GetNextPatternName();
                    pdfobjectref dest = (pdfobjectref) pattern.get(name);
                    namemapper.put(new String("a"+name), newname);
                    PDFobject patterncopy = copy_anything_complete(pdf, dest);
                    NeededResources.add( new String("a"+newname+" "+patterncopy.getRefID() ));
                }
            }
            pdfdict properties = readdict(res.get("/Properties"));
            if (properties!=null) {
                Enumeration e = properties.keys();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String newname = pdf.GetNextPropertiesName();
                    // Only indirect Properties entries are renamed and copied; direct ones are
                    // left out of both namemapper and NeededResources.
                    if (properties.get(name) instanceof pdfobjectref) {
                        pdfobjectref dest = (pdfobjectref) properties.get(name);
                        namemapper.put(new String("r"+name), newname);
                        PDFobject propertiescopy = copy_anything_complete(pdf, dest);
                        NeededResources.add( new String("r"+newname+" "+propertiescopy.getRefID() ));
                    }
                }
            }
            // Rewrites each source name in the content. The replacement drops the new name's first
            // character and prepends "/<<<//>>>". The marker splits the inserted text, so searches
            // for other names cannot match inside it. Example: "/F1 12 Tf" mapped to "/R7" first
            // becomes "/<<<//>>>R7 12 Tf", and later "/R7 12 Tf".
            Enumeration e = namemapper.keys();
            String pt,nt,nt2; /* pretext, nexttext, second next text */
            int pos;
            while (e.hasMoreElements()) {
                String searchstring = (String) e.nextElement();
                String replacestring= (String) namemapper.get(searchstring);
                char type = searchstring.charAt(0) ;
                searchstring = searchstring.substring(1,searchstring.length());
                replacestring = "/<<<//>>>"+replacestring.substring(1,replacestring.length());
                int last = -1;
                while (true) {
                    // indexOf treats the starting index -1 like 0.
                    int found = c.indexOf(searchstring,last);
                    if (found==-1) break; /* not found */

                    /* Now check the context for white spaces (actually we should
                       check for matching "/" as well ) */
                    char checkchar = c.charAt(found+searchstring.length());
                    /* Search backwards for an unescaped ( or ) to skip
                       names inside text strings */
                    boolean replaceit = true;
                    // Walks back to the nearest unescaped parenthesis; if that is "(", the match
                    // lies inside a text string and is left alone.
                    pos = found;
                    while (pos>0) {
                        pos--;
                        if ( ( c.charAt(pos) == ')' ) && (pos==0 || c.charAt(pos-1)!='\\') ) break;
                        if ( ( c.charAt(pos) == '(' ) && (pos==0 || c.charAt(pos-1)!='\\') ) {
                            replaceit = false;
                            break;
                        }
                    }
                    // Rejects partial matches such as "/F1" inside "/F10". Whenever c holds stream
                    // text it ends with a space, so the character after a name match exists.
                    if (!iswhite(checkchar))
                        replaceit = false;				/* only white space may follow the name */

                    if (replaceit) {
                        /* get pretext */
                        pos = found;
                        /* first: skip current word */
                        while ( (pos>0) && (!iswhite(c.charAt(pos))) ) pos--;
                        /* skip white space */
                        while ( (pos>0) && (iswhite(c.charAt(pos))) ) pos--;
                        /* skip word */
                        while ( (pos>0) && (!iswhite(c.charAt(pos))) ) pos--;
                        /* skip white space */
                        while ( (pos>0) && (iswhite(c.charAt(pos))) ) pos++;
                        /* get preword */
                        pt = getNextToken(c, pos);

                        /* get with resource following tokens */
                        pos = found;
                        /* skip word */
                        while ( (pos<c.length()) && (!iswhite(c.charAt(pos))) ) pos++;
                        /* skip white space */
                        while ( (pos<c.length()) && (iswhite(c.charAt(pos))) ) pos++;
                        // nt is the first token after the name, which for most resource types is
                        // the operator.
                        nt = getNextToken(c,pos);

                        /* skip word */
                        while ( (pos<c.length()) && (!iswhite(c.charAt(pos))) ) pos++;
                        /* skip white space */
                        while ( (pos<c.length()) && (iswhite(c.charAt(pos))) ) pos++;
                        // nt2 is the second token after the name; for fonts the size sits between
                        // the name and Tf.
                        nt2 = getNextToken(c,pos);
                        // A name is replaced only in its operator context: "/Name gs", "/Name size
                        // Tf", "/Name Do", "/Name scn", "/Name cs", or after "/CS" or
                        // "/ColorSpace", and "/Name BDC" or "/Name DP".
                        switch (type) {
                            case 'g':
                                replaceit = nt.equals("gs");
                                break;
                            case 'f':
                                replaceit = nt2.equals("Tf");
                                break;
                            case 'x':
                                replaceit = nt.equals("Do");
                                break;
                            case 'a':
                                replaceit = nt.equals("SCN") ||	nt.equals("scn");
                                break;
                            case 'c':
                                replaceit = nt.equals("cs") || nt.equals("CS") || pt.equals("/CS") || pt.equals("/ColorSpace");
                                break;
                            case 'r':
                                replaceit = nt.equals("DP") ||	nt.equals("BDC");
                                break;
                        }
                    }
                    // Splices the marked replacement in place of the source name.
                    if (replaceit) {
                        /* Found something we must replace... */
                        c = c.substring(0,found)+replacestring+c.substring(found+searchstring.length(),c.length());
                    }

                    // Searching resumes one character past the match; the marker keeps the
                    // inserted text from matching the same name again.
                    last = found+1;
                }
            }


            // Removes the markers, leaving "/" directly before the rest of the new name.
            c = replaceall(c, "<<<//>>>", "");
            content = c;
        } catch (IOException e) {
            Status.println ("\rERROR! Could not read "+filename);
        } finally {
            // The file is closed here, so every parsing helper is usable only during construction.
            try { if (inpdf != null) inpdf.close(); } catch (IOException e) { }
        }
    }
    /** Get width of the included PDF (from MediaBox/CropBox) */
    public double getWidth() { return w; }
    /** Get height of the included PDF (from MediaBox/CropBox) */
    public double getHeight() { return h; }
    /** get resources needed for the page. For each resource, one
     *  string is stored. For example, the string can look as follows:<br> 
     *  "xFormObjectName 123"<br>
     *  where "FormObjectName" is the name to be used in the Resource-dict and 123 the
     *  object number of the stream object.<br>
     *  "fFontName 345"<br>
     *  <p>
     *  RESOURCES ARE NOT PARSED and instead ALL resources are returned!
     *  Description of entries:<br>
     *  <pre>
     *  g = ExtGState (name translated!)
     *  p = ProcSet (Painters Model)
     *  f = Font    (name translated!)
     *  x = External object "Do" (name translated!)
     *  a = named ("pattern") color space ("SCN")
     *  c = named ("colorspace") color space ("CS")
     *  r = Marked content ("properties" dict)
     *  </pre>
     **/
    public HashSet getResources()
    {
        return NeededResources;
    }
    /** Get the string needed to show the page.<br>
     * Note: In the PDF document, the "Resources" (using the makeup
     * described at "getResources" are used. That's why the information
     * from that function is also needed!
     */
    public String getPaintString(double x, double y, double size_x, double size_y)
    {
        // Scales the page from w by h to size_x by size_y, with (x,y) as its top-left corner.
        // Example: w=540, h=720, size 270 by 360 at x=100, y=500 gives "q 0.5 0 0 0.5 100.0 140.0
        // cm ... Q". q and Q keep the scale and the clip from reaching later content.
        return new String("q "+(size_x/w)+" 0 0 "+(size_y/h)+" "+x+" "+(y-size_y)+" cm "+content+" Q");
    }

    private static boolean iswhite(char c) {
        // Whitespace here means CR, LF, tab and space only.
        return (c == '\r') || ( c== '\n') || ( c== '\t') || (c==' ');
    }
    /**
     * Returns the characters from pos up to the next whitespace; the result is empty when pos is
     * at the end or on whitespace.
     */
    private String getNextToken(String c, int pos) {
        StringBuffer s = new StringBuffer();
        while ((pos < c.length()) && !iswhite(c.charAt(pos))) {
            s.append(c.charAt(pos++));
        }
        return s.toString();
    }

    /**
     * Restarts each search at the splice point. Example: removing "<<<//>>>" from "/<<<//>>>R7"
     * yields "/R7" and then finds no further match.
     */
    private static String replaceall(String c, String searchstring, String replacestring) {
        int last = -1;
        while (true) {
            int found = c.indexOf(searchstring,last);
            if (found==-1) return c; /* not found */
            c = c.substring(0,found)+replacestring+
                    c.substring(found+searchstring.length(),c.length());
            last=found;
        }
    }

    /**
     * Copies the dictionary header, overrides /Name, then writes any stream bytes. Unlike
     * copy_anything_complete, it neither reads nor fills the copied-object cache.
     */
    private PDFobject copy_font(PDFoutfile pdf, pdfobjectref ref, String newname) {
        PDFobject o = copy_anything(pdf, ref);
        o.SetKey("/Name", newname);
        copy_complete(pdf, o);
        return o;
    }
    /**
     * Expects the file pointer just after the object's dictionary. It copies the raw bytes from
     * the start of the "stream" line through the end of the "endstream" line, or nothing if
     * "endobj" comes first.
     */
    private void copy_stream(PDFoutfile pdf) {

        /***** Find Stream start ***********/
        long fp;
        // Both keywords must stand on lines of their own, because whole lines are compared.
        String l = "";
        do {
            fp = getFilePointer();
            l = readLine();
        } while ((!error)&&(!l.equals("stream"))&&(!l.equals("endobj")));

        // fp points at the start of the "stream" line, so the keyword itself is copied too.
        long startcopy = fp;
        if (error || l.equals("endobj"))
            return; /* end here */
        /***** Find Stream end *************/
        do {
            l = readLine();
        } while ((!error)&&(!l.equals("endstream")));
        // After reading the "endstream" line, the file pointer is past its line terminator, so the
        // terminator is copied as well.
        long endcopy=getFilePointer();

        /**** Read chars, put to file ******/
        seek(startcopy);
        // Copies byte by byte and stops quietly on an I/O error.
        for (int i=0; i< endcopy-startcopy;i++) {
            try {
                pdf.write(inpdf.read());
            } catch (IOException e) {
                break;
            }
        }
    }
    /**
     * Replaces each indirect element in place with the new reference id of its copy. The file
     * pointer is saved and restored because copying seeks elsewhere.
     */
    void copy_arraycontent(PDFoutfile pdf, pdfarray arr) {
        for (int ai=0; ai<arr.size(); ai++) {
            if (arr.elementAt(ai) instanceof pdfobjectref) {
                long savefp = getFilePointer();
                PDFobject copyref = copy_anything_complete(pdf, (pdfobjectref) (arr.elementAt(ai)));
                seek(savefp);
                arr.setElementAt(copyref.getRefID(),ai);
            }
        }
    }
    /** no complete copying, just the header... */
    PDFobject copy_anything(PDFoutfile pdf, Object dest) {
        pdfdict d;
        // An indirect reference is followed first; a direct value must already be a pdfdict.
        if (dest instanceof pdfobjectref) {
            ((pdfobjectref) dest).follow();
            Object xo = readnextentity();

            if (!(xo instanceof pdfdict)) {
                /* The object is maybe an array? */
                if (xo instanceof pdfarray) {
                    copy_arraycontent(pdf, (pdfarray) xo);
                }
                PDFobject yo = new PDFtextobject(pdf, xo.toString());
                return yo;
            }
            d  = (pdfdict) xo;
        } else
            d  = (pdfdict) dest;


        // Each referenced value is copied recursively and replaced by the reference id of its
        // copy.
        PDFobject o = new PDFobject(pdf);

        Enumeration e = d.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Object keydata = d.get(name);
            if (keydata instanceof pdfobjectref) {
                // The saved position matters because copy_complete later reads onward from here to
                // find this object's "stream" keyword.
                long savefp = getFilePointer();
                PDFobject copyref = copy_anything_complete(pdf, keydata );
                seek(savefp);
                keydata=copyref.getRefID();
            }
            if (keydata instanceof pdfarray) {
                copy_arraycontent(pdf, (pdfarray) keydata);
            }
            // Values are stored as text, so arrays are printed only after their inner references
            // have been rewritten.
            o.SetKey(name, keydata.toString());
        }

        return o;
    }
    /**
     * write_start, the raw stream bytes and write_end must come in this order, with the file
     * pointer still right after the source dictionary.
     */
    void copy_complete(PDFoutfile pdf, PDFobject o) {
        o.write_start();
        copy_stream(pdf);
        o.write_end();
    }
    /**
     * Only indirect objects are cached, keyed by workfilename and object number; a cached copy is
     * returned without reading the file.
     */
    PDFobject copy_anything_complete(PDFoutfile pdf, Object dest) {
        if (dest instanceof pdfobjectref) {
            PDFobject precopy = pdf.getCopiedObject(workfilename, ((pdfobjectref) dest).getObjectNum());
            if (precopy!=null)
                return precopy;
        }
        PDFobject o = copy_anything(pdf, dest);
        copy_complete(pdf, o);
        if (dest instanceof pdfobjectref)
            pdf.addCopiedObject(workfilename, ((pdfobjectref) dest).getObjectNum(), o);
        return o;
    }
    /**
     * Backed by a Hashtable, so a repeated key keeps the last value and toString lists keys in no
     * fixed order.
     */
    class pdfdict {
        Hashtable table;
        pdfdict() {
            table = new Hashtable();
        }
        void addpair(String key, Object data) {
            table.put(key, data);
        }
        Object get(String key) {
            return table.get(key);
        }
        Enumeration keys() {
            return table.keys();
        }
        public String toString() {
            StringBuffer s = new StringBuffer("<< ");
            Enumeration e = keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                s.append(name+" "+get(name).toString()+" ");
            }
            s.append(">>");
            return s.toString();
        }
    }
    /**
     * Elements are Strings, nested pdfarray or pdfdict values, or pdfobjectref entries.
     */
    class pdfarray {
        Vector data;
        pdfarray() { data = new Vector(); }
        void add(Object x) { data.addElement(x); }
        Object elementAt(int i) { return data.elementAt(i); }
        void setElementAt(Object o,int i) {  data.setElementAt(o, i); }
        int size() { return data.size(); }
        public String toString() {
            StringBuffer s = new StringBuffer("[ ");
            for (int i = 0; i < size(); i++ ) {
                s.append(elementAt(i).toString()+" ");
            }
            return s.append("]").toString();
        }
    }
    /**
     * Keeps only the object number, the first integer of "N G R"; the generation number is
     * dropped.
     */
    class pdfobjectref {
        int refto;
        pdfobjectref(String data) {
            refto = firstint(data);
        }
        /**
         * Leaves the file pointer at the body of the referenced object.
         */
        void follow() {
            goobject(refto);
        }
        int getObjectNum() { return refto; }
    }

    /**
     * Parses the text before the first space; "12 0 R" gives 12, and non-numeric text gives 0.
     */
    private int firstint(String x) {
        int i = 0;
        while ((i < x.length()) && (x.charAt(i)!=' ')) i++;
        String y=x.substring(0,i);
        return readint( y );
    }
    /**
     * Reads the count from an xref subsection header such as "0 6"; a header with fewer than two
     * fields gives 0.
     */
    private int secondint(String x) {
        String[] entries = StringTools.SplitSpacedLine(x);
        if (entries == null || entries.length < 2)
            return 0;
        return readint( entries[1] );
    }

    /**
     * Failures only set error; callers check the flag rather than catching exceptions.
     */
    private void seek(long where) {
        try {
            inpdf.seek(where);
        } catch (IOException e) {
            error = true;
        }
    }
    private long getFilePointer() {
        try {
            return inpdf.getFilePointer();
        } catch (IOException e) {
            error = true;
            return 0;
        }
    };
    /**
     * At end of file it returns "" and sets error, so loops that compare lines end through the
     * flag.
     */
    private String readLine() {
        try {
            String line = inpdf.readLine();
            if (line == null) {
                error = true;
                return "";
            }
            return line;
        } catch (IOException e) {
            error = true;
            return "";
        }
    }


    /**
     * Reads the stream dictionary, decodes exactly /Length bytes through the filter chain and
     * returns the decoded text.
     */
    private String getstream(pdfobjectref streamref) {
        streamref.follow();
        pdfdict streaminfo = readdictionary();

        // /Length may be indirect, and following it moves the file pointer, so the position after
        // the dictionary is saved and restored.
        long fp = getFilePointer();
        int len = readlength( streaminfo.get("/Length") );
        seek(fp);
        String l;

        Object filtertype = streaminfo.get("/Filter");
        pdfarray filters = null;
        if (filtertype != null) {
            if (filtertype instanceof pdfarray)
                filters = (pdfarray) filtertype;
            else {
                filters = new pdfarray();
                filters.add( (String) filtertype);
            }
        }
        // Decoders are wrapped from the last filter back to the first. [/ASCII85Decode
        // /FlateDecode] yields an ASCII85 decoder wrapping a Flate decoder wrapping the plain one.
        // Filters with other names add no decoder.
        PDFstreamdecoder decoder = new PDFstreamdecoder();
        if (filters!=null)
            for (int i=filters.size(); i>0; ) {
                i--;
                if (filters.elementAt(i).equals("/ASCII85Decode"))
                    decoder = new PDFascii85streamdecoder( decoder);
                if (filters.elementAt(i).equals("/ASCIIHexDecode"))
                    decoder = new PDFasciihexstreamdecoder( decoder);
                if (filters.elementAt(i).equals("/FlateDecode"))
                    decoder = new PDFflatestreamdecoder( decoder);
                if (filters.elementAt(i).equals("/LZWDecode")) {

                    Status.println("\rWARNING! Included PDF uses patented LZWDecode - cannot import it!");
                    return "";
                }
            }

        /***** Find Stream start ***********/
        do {
            // Skips to the "stream" line; the encoded bytes start on the following line.
            l = readLine();
        } while ((!error)&&(!l.equals("stream")));

        /**** Read chars, feed them to the decoder ******/
        try {
            // Stops early at end of file, so a short file yields fewer than len bytes.
            for (int i=0; i< len; i++) {
                int b = inpdf.read();
                if (b == -1)
                    break;
                decoder.pushencodedbyte( b );
            }
        } catch (IOException e) {
            Status.println("\rWARNING! Included PDF - internal error (#5)");
        }
        // Lets the decoder chain process any input it still holds before the result is read.
        decoder.end();



        return decoder.getdecodedstring();
    }

    /**
     * Follows an indirect reference; otherwise it casts, so a missing entry (null) yields null.
     */
    private pdfdict readdict(Object o) {
        if (o instanceof pdfobjectref) {
            ((pdfobjectref) o).follow();
            return readdictionary();
        } else {
            return (pdfdict) o;
        }
    }
    /**
     * Like readdict, a null input gives null and an indirect reference is followed.
     */
    private pdfarray readarray(Object o) {
        if (o instanceof pdfobjectref) {
            ((pdfobjectref) o).follow();
            return (pdfarray) readnextentity();
        } else {
            return (pdfarray) o;
        }
    }

    /**
     * /Length is either a direct integer or a reference to an object whose body is that integer.
     */
    private int readlength(Object o) {
        if (o instanceof pdfobjectref) {
            ((pdfobjectref) o).follow();
            return readint( readnextstring() );
        } else {
            return readint( (String) o);
        }
    }

    /**
     * Starts at the newest xref section; the first line read is the "xref" keyword. Subsection
     * headers "start count" are either entered or skipped by count lines. At "trailer" the search
     * moves on to the /Prev section. Example: for header "0 6" and object 3, four lines are read,
     * so x holds object 3's entry, whose first field is the byte offset.
     */
    private void goobject(int onum) {
        /* Step through xref table - for now, direct matching is assumed! */
        seek(startxref);
        String x = readLine();
        boolean found = false;
        while ((!found)&&(!error)) {
            x = readLine();
            if ( x.equals("trailer")) {
                pdfdict trailer = readdictionary();
                Object preventry = trailer.get("/Prev");
                if (preventry==null) {
                    Status.println("\rWARNING! Included PDF - internal error (#98): Objectref not found!");
                    error = true;
                    return;
                }
                int prevstartxref = readint( (String) (preventry) );
                seek(prevstartxref);
                x = readLine();
            } else {
                int startno = firstint(x);
                int anzrefs = secondint(x);
                if (onum >= startno && onum <= startno + anzrefs -1) {
                    for (int i=0;i<(onum -startno+1);i++) {
                        x = readLine();
                    }
                    found =true;
                } else {
                    for (int i=0;i<anzrefs;i++) {
                        x = readLine();
                    }
                }
            }
        }
        // Seeks to the byte offset at the start of the entry and consumes the "N G obj" line.
        seek(firstint(x));
        x = readLine();
    }
    /**
     * Trims the text and returns 0 for anything that is not an integer.
     */
    private static int readint(String info) {
        int val = 0;
        try {
            val = Integer.parseInt( info.trim() );
        } catch ( NumberFormatException e) { }
        return val;
    }
    /**
     * Returns 0.0 for unparsable text, so a malformed box coordinate counts as zero.
     */
    private static double readdouble(String info) {
        double val = 0.0;
        try {
            val = Double.parseDouble( info.trim() );
        } catch ( NumberFormatException e) { }
        return val;
    }
    /**************************************************************/
    /** Read the next entity from the file (after current ptr).
     */
    private char readnextchar() {
        char x=0;
        try {
            int b = inpdf.read();
            if (b == -1)
                error = true;
            x = (char) b;
        } catch (IOException e) {
        }
        return x;
    }
    /**
     * Skips CR, LF and space as well as % comment lines, then reads one token. A name or a plain
     * token that ends at a delimiter other than a space steps the file back one byte, so the next
     * call sees that delimiter.
     */
    private String readnextstring() {
        StringBuffer s = new StringBuffer();
        boolean escapenext=false;
        boolean started=false;
        char x = readnextchar();
        while (!started) {
            while ((x=='\r')||(x==' ')||(x=='\n')) {
                x = readnextchar();
            }
            if (x!='%') started = true;
            else {
                /* skip comment line */
                while ((!error)&&(x!='\r')&&(x!='\n')) {
                    x = readnextchar();
                }
            }
        }
        if (x=='/') { /* name */
            do {
                s.append(x);
                x = readnextchar();
            } while (  ( !error)&&( (x!=' ')&&(x!='\r')&&(x!='\n') &&( x!='%' )&&( x!='(' )&&( x!=')' )
                    &&( x!='[' ) && ( x!=']' ) && (x!='<' )&& ( x!='>') && ( x!='{') && (x!='}')&&(x!='/')) );
            if (x!=' ') seek( getFilePointer()-1);
        } else
        if (x=='(') {  /* string: () */
            do {
                s.append(x);
                escapenext = (x=='\\') && !escapenext; /* the next char is escaped */
                x = readnextchar();
            } while ( ( !error)&&( ( escapenext )||( x!=')' ) ) );
            s.append(x);
        } else
        if ((x=='[')||(x==']')) {
            s.append(x);
        } else
        if ((x=='<')||(x=='>')) { /* << and >>, or a hex string <...> */
            s.append(x);
            char y = readnextchar();
            while ((!error)&&(y!=x)&&(y!='>')) {
                s.append(y);
                y = readnextchar();
            }
            s.append(y);
        } else
        {
            /* other tokens end at white space or at a delimiter, as names do */
            do {
                s.append(x);
                x = readnextchar();
            } while ( (!error) &&  !( (x=='\r')|| (x==' ') ||(x=='\n')
                    ||( x=='%' )||( x=='(' )||( x==')' )||( x=='[' )||( x==']' )||( x=='<' )||( x=='>' )||( x=='/' ) ) );
            if (x!=' ') seek( getFilePointer()-1);
        }

        return new String(s);
    }
    /**
     * Turns tokens into values: arrays become pdfarray, dictionaries become pdfdict, "N G R"
     * becomes pdfobjectref, and anything else stays a String.
     */
    private Object readnextentity() {
        String s = readnextstring();
        Object outobject=null;
        char firstchar = s.charAt(0);
        if (s.equals("[")) {
            pdfarray arr = new pdfarray();
            boolean done = false;
            while (!done) {
                Object e = readnextentity();
                if (error) break;
                if (e instanceof String) {
                    String es = (String) e;
                    // Arrays end at a token whose last character is "]"; any text before that
                    // bracket is kept as the final element.
                    if (es.charAt(es.length()-1) == ']' ) {
                        if (es.length()>1) arr.add( es.substring(0,es.length()-1));
                        done=true;
                    } else arr.add(e);
                } else
                    arr.add(e);
            }
            outobject=arr;
        } else if (s.equals("]"))
            outobject=s;
        else
        if ((s.length()>=2)&&(s.substring(0,2).equals("<<")) ) {
            pdfdict dict = new pdfdict();
            // Dictionary keys are read as tokens and values as entities until ">>".
            if (s.length()==2)
                s = readnextstring();
            else
                s = s.substring(2, s.length());

            while ((!error)&&(!s.equals(">>"))) {
                dict.addpair(s,readnextentity());
                s = readnextstring();
            }
            outobject = dict;
        } else
        {
            // Looks ahead two tokens to detect "N G R"; if they do not form a reference, it
            // rewinds so they are read again later.
            long fp = getFilePointer();
            String s2 = readnextstring();
            String s3 = readnextstring();
            // When the third token is "R]", it rewinds and consumes only up to the R, so the "]"
            // is left to close the surrounding array.
            if (s3.equals("R]")) {
                seek(fp);
                try {
                    int r;
                    while (((r = inpdf.read())!='R') && (r != -1)) { }
                } catch (IOException e) {
                    error=true;
                }
                s3="R";
            }

            if (s3.equals("R")) {
                outobject = new pdfobjectref(new String(s+" "+s2+" "+s3 ));
            } else {
                seek(fp);
                outobject = s;
            }
        }
        return outobject;
    }
    /**
     * A non-dictionary result becomes an empty pdfdict after a warning, so callers' get calls
     * return null rather than failing on the cast.
     */
    private pdfdict readdictionary() {
        Object o = readnextentity();
        if (o instanceof pdfdict) return (pdfdict) o; else {
            Status.println("\rWARNING! Included PDF - internal error (#1)");
            return (new pdfdict());
        }
    }

}

/*
 * Builds one PDF page dictionary. The constructor sets the page type and media box and hands the
 * page to the output file. Callers then attach content streams, link annotations and resources.
 * write() turns these into the /Contents, /Annots and /Resources keys and passes on to the base
 * object's write. Content strings are written to the file at once as separate stream objects,
 * either compressed or raw. Resources are kept as tagged strings in a set, so duplicates collapse
 * before write() sorts them into sub-dictionaries.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.StringTools;

import java.util.HashSet;
import java.util.Iterator;

public class PDFpageobject extends PDFobject {
    private double width;
    private double height;

    private String contents;

    private String annotations;

    /**
     * Each entry is a one-character category tag followed by dictionary text: r Properties, a
     * Pattern, c ColorSpace, g ExtGState, x XObject, p ProcSet, f Font. Adding an equal string
     * twice keeps one entry. HashSet iteration order is unspecified, so entry order within a
     * sub-dictionary can vary.
     */
    private HashSet Resources;

    public PDFpageobject(PDFoutfile motherfile, double inWidth, double inHeight) {
        super(motherfile);

        width = inWidth;
        height = inHeight;

        SetKey("/Type", "/Page");
        // round3 truncates rather than rounds, so a width of 595.2759 is written as 595.275.
        SetKey("/MediaBox", "[0 0 "+GenericTools.round3(width)+" "+GenericTools.round3(height)+"]");

        // Constructing a page is enough to register it with the file; no separate add call is
        // needed.
        motherfile.AddPage(this);

        contents = new String("");
        annotations = new String("");

        // Every page starts with the /PDF procedure set, tagged p.
        Resources = new HashSet();

    // some minimum PDF resources...
        Resources.add("p/PDF");
    }

    // Get functions
    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void AddContent(PDFobject contentstream) {
        // contents accumulates stream reference IDs, which write() wraps in brackets as the
        // /Contents array.
        contents = StringTools.AddSpacedString(contents, contentstream.getRefID());
    }

    public void AddContent(String contentstring) {
        // The stream object is written out immediately, before the page itself is written.
        PDFobject streamobject = new PDFobject(mother);
    // Use compression...
        if (PDFparameters.getDeflateText()) {
            streamobject.SetKey("/Filter", "[/ASCII85Decode /FlateDecode]");
            // The encoded length is known only after encoding, so /Length refers to a separate
            // number object that is filled in and written after the stream.
            PDFnumobject KeyLength = new PDFnumobject(mother);
            streamobject.SetKey("/Length", KeyLength.getRefID());
            streamobject.write_start();
            // Data passes through the flate encoder and then ASCII85, so readers undo it in the
            // /Filter order, ASCII85Decode first.
            PDFencodestream encoder = new PDFflateencodestream(new PDFascii85encodestream(streamobject));
            for (int i = 0; i < contentstring.length(); i++) {
                encoder.pushbyte(contentstring.charAt(i));
            }

            // The count returned by end() becomes the value of the deferred length object.
            int streamlen = encoder.end();
            streamobject.write_end();
            KeyLength.setNum(streamlen);
            KeyLength.write();
        }
        else {
            // The declared length is the character count plus two. For example, a 10-character
            // string declares 12.
            streamobject.SetKey("/Length", Integer.toString(contentstring.length() + 2));
            streamobject.write_start();
            mother.writeln("stream");
            mother.writeln(contentstring);
            mother.writeln("endstream");
            streamobject.write_end();
        }
        // Both branches link the new stream into this page's /Contents.
        AddContent(streamobject);
    }

    public void AddAnnotation(PDFlinkannotationobject inObject) {
        annotations = StringTools.AddSpacedString(annotations, inObject.getRefID());
    }

    /**
     * /Contents and /Annots are set only when something was added. /Resources is always set, at
     * minimum to "<< /ProcSet [ /PDF ] >>".
     */
    public void write() {
        if ((contents.length()) != 0) {
            SetKey("/Contents", "["+contents+"]");
        }

        if ((annotations.length()) != 0) {
            SetKey("/Annots", "["+annotations+"]");
        }

        // Accumulate
        String rr = "";
        String ra = "";
        String rc = "";
        String rg = "";
        String rx = "";
        String rp = "";
        String rf = "";

    // Iteration... careful with what you add and when you add
        Iterator it = Resources.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // The tag is split off and the rest is kept. For example, "p/Text" gives kind p and
            // key "/Text", which is appended as "/Text ". Tags outside the switch match no case
            // and are dropped.
            char kind = key.charAt(0);

            key = key.substring(1, key.length());
            switch (kind) {
               case 'r':
                   rr = rr+key+" ";
                    break;
                case 'a':
                    ra = ra+key+" ";
                    break;
                case 'c':
                    rc = rc+key+" ";
                    break;
                case 'g':
                    rg = rg+key+" ";
                    break;
                case 'x':
                    rx = rx+key+" ";
                    break;
                case 'p':
                    rp = rp+key+" ";
                    break;
                case 'f':
                    rf = rf+key+" ";
            }
        }

        // Resources
        StringBuffer resstring = new StringBuffer();
        // Sub-dictionaries appear in a fixed order (Font, ProcSet, XObject, ExtGState, ColorSpace,
        // Pattern, Properties), and empty categories are omitted.
        resstring.append("<< ");
        if (rf.length() > 0) {
            resstring.append("/Font << "+rf+">> ");
        }
        if (rp.length() > 0) {
            resstring.append("/ProcSet [ "+rp+"] ");
        }
        if (rx.length() > 0) {
            resstring.append("/XObject << "+rx+">> ");
        }
        if (rg.length() > 0) {
            resstring.append("/ExtGState << "+rg+">> ");
        }
        if (rc.length() > 0) {
            resstring.append("/ColorSpace << "+rc+">> ");
        }
        if (ra.length() > 0) {
            resstring.append("/Pattern << "+ra+">> ");
        }
        if (rr.length() > 0) {
            resstring.append("/Properties << "+rr+">> ");
        }
        resstring.append(">>");

        SetKey("/Resources", resstring.toString());
        super.write();
    }

    // Resource management
    public void AddResource(Object o) {

    // one font object = 2 resources string must be unique
        if (o instanceof PDFfontobject) {
            // A font contributes a name/reference entry plus the /Text procedure set. Because the
            // set holds strings, adding the same font again changes nothing.
            PDFfontobject xFont = (PDFfontobject) o;
            Resources.add("f"+xFont.getName()+" "+xFont.getRefID());
            Resources.add("p/Text");
        }

    // one image object = 3 resources
        if (o instanceof PDFimageobject) {
            PDFimageobject xImage = (PDFimageobject) o;
            // An image contributes an XObject entry plus the /ImageB and /ImageC procedure sets.
            Resources.add("x"+xImage.getName()+" "+xImage.getRefID());
            Resources.add("p/ImageB");
            Resources.add("p/ImageC");
        }

        if (o instanceof String) {
            // A string is stored verbatim, so it must already begin with its category tag. Objects
            // of any other type are ignored. Resources added after write() are not reflected in
            // the dictionary.
            Resources.add(o);
        }
    }

    public void AddFontResource(PDFfontobject inFont) {
        AddResource(inFont);
    }

    public void AddImageResource(PDFimageobject inObject) {
        AddResource(inObject);
    }

}

// Local Variables:
// mode: java
// End:

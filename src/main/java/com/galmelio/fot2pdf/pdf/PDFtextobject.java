/*
 * Holds a text string and writes it as its own line immediately after the base object's opening
 * output. An empty string is stored when no text is given.
 */
package com.galmelio.fot2pdf.pdf;

class PDFtextobject extends PDFobject {

    private String datatext;

    public PDFtextobject(PDFoutfile motherfile, String newtext) {
        super(motherfile);
        setText(newtext);
    }

    public PDFtextobject(PDFoutfile motherfile) {
        super(motherfile);
        setText("");
    }

    public void setText(String newtext) {
        datatext = new String(newtext);
    }

    public void write_start() {
        super.write_start();
        mother.writeln(datatext);
    }
}

// Local Variables:
// mode: java
// End:

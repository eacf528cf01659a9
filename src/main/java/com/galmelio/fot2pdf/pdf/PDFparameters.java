package com.galmelio.fot2pdf.pdf;

/* 
   This class hosts all options common to all the components comprising PDF files
*/


public class PDFparameters {

    /**
     * Global static settings shared by every output file in the process.
     */
    private static boolean deflateflag = true;
    private static boolean deflatetextflag = true;
    private static boolean fontembeddingflag = true;
    private static boolean bookletflag = false;

    public static String getLibraryVersion() {
        return "1.02";
    }

    // basic flag
    public static void setDeflate(boolean inflag) {
        deflateflag = inflag;
    }

    public static boolean getDeflate() {
        return deflateflag;
    }

    // flag to compress the text
    public static void setDeflateText(boolean inflag) {
        deflatetextflag = inflag;
    }

    /**
     * Text compression needs both flags on; turning off general deflate also disables it.
     */
    public static boolean getDeflateText() {
        return deflateflag && deflatetextflag;
    }

    // font embedding/not embedding
    public static void setFontEmbeddingFlag(boolean inflag) {
        fontembeddingflag = inflag;
    }

    public static boolean getFontEmbeddingFlag() {
        return fontembeddingflag;
    }

    // Booklet mode
    public static void setBookletFlag(boolean inflag) {
        bookletflag = inflag;
    }

    public static boolean getBookletFlag() {
        return bookletflag;
    }
}

// Local Variables:
// mode: java
// End:

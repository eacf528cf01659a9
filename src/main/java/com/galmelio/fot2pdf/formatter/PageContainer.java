package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.formatter.displayboxes.DisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.DisplayBoxList;
import com.galmelio.fot2pdf.pdf.PDFpageobject;

import java.util.Enumeration;

public class PageContainer {
    // Stores one page of formatted content
    private DisplayBoxList boxes = new DisplayBoxList();
    private DSSSL_InheritedCharacteristics ic;
    private int pagenum;
    private PDFpageobject pdfpage;

    /**
     * The PDF page object is not set here. getPDFobject returns null until setPDFobject is called.
     */
    public PageContainer(int number,DSSSL_InheritedCharacteristics newic) {
        // Store page number and set IC
        pagenum=number;
        ic=newic;
    }

    public void addDisplayBox(DisplayBox box) {
        // Adds a display box
        boxes.append(box);
    }

    public void addDisplayBoxes(DisplayBoxList boxlist) {
        // Adds display boxes
        boxes.append(boxlist);
    }

    public Enumeration elements() {
        // Returns an enumeration for iterating over the boxes
        return boxes.elements();
    }

    public boolean isEmpty() {
        // Test if this page is empty or not
        return boxes.size()==0;
    }

    /**
     * Drops the list rather than emptying it. Any later addDisplayBox, addDisplayBoxes, elements
     * or isEmpty call throws a NullPointerException, so call this only once the page's boxes are
     * no longer needed.
     */
    public void clearBoxes() {
        // Release all boxes
        boxes=null;
    }

    public void setPDFobject(PDFpageobject o) {
        // Sets stored PDFPageObject
        pdfpage=o;
    }

    public PDFpageobject getPDFobject() {
        // Gets stored PDFPageObject
        return pdfpage;
    }

    public DSSSL_InheritedCharacteristics getic() {
        // Gets IC
        return ic;
    }

}

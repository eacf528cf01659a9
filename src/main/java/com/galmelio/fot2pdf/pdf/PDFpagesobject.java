/*
 * Builds the page tree node. AddKid collects pages in order and gives each a /Parent key that
 * refers to this object. write() emits /Count and /Kids. In booklet mode the page list is padded
 * to a multiple of four and reordered so that each group of four references suits one folded
 * sheet.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.StringTools;

import java.util.Vector;

class PDFpagesobject extends PDFobject {

    /**
     * The padding loop in write() ends only when KidsCounter reaches a multiple of four. The loop
     * never changes the counter itself; it relies on each new page being counted when the page
     * registers with the file.
     */
    private int KidsCounter;
    private Vector KidsIds;

    public PDFpagesobject(PDFoutfile motherfile) {
        super(motherfile);
        SetKey("/Type", "/Pages");
        KidsCounter = 0;
        KidsIds = new Vector();
    }

    public void AddKid(PDFpageobject newpage) {
        KidsCounter++;
        KidsIds.addElement(newpage);
        newpage.SetKey("/Parent", getRefID());
    }

    public void write() {
        StringBuffer KidsString = new StringBuffer();
        
    // Arrange pages according to the booklet setup, if requested
         if (PDFparameters.getBookletFlag()) {
    // Pad pages.. booklets are made of 4 page chunks anyway.
            while ((KidsCounter % 4) != 0) {
                // Padding pages copy the size of the current last page. With zero pages the loop
                // is not entered, because 0 % 4 is 0.
                PDFpageobject lastpage = (PDFpageobject)KidsIds.elementAt(KidsCounter - 1); 
                PDFpageobject dummypage = new PDFpageobject(mother, lastpage.getWidth(), lastpage.getHeight());
                dummypage.write();
            }
            // Each sheet takes two pages from the back and two from the front
            for(int cnt1 = 0, cnt2 = KidsCounter - 1; cnt1 < cnt2; ) {
                StringTools.AddSpacedString(KidsString,((PDFpageobject)KidsIds.elementAt(cnt2--)).getRefID());
                StringTools.AddSpacedString(KidsString,((PDFpageobject)KidsIds.elementAt(cnt1++)).getRefID());
                StringTools.AddSpacedString(KidsString,((PDFpageobject)KidsIds.elementAt(cnt1++)).getRefID());
                StringTools.AddSpacedString(KidsString,((PDFpageobject)KidsIds.elementAt(cnt2--)).getRefID());
            }
        }
        else {    
            for (int i=0; i < KidsIds.size();i++) {
                StringTools.AddSpacedString(KidsString,((PDFpageobject)KidsIds.elementAt(i)).getRefID());
            }
        }
        
        // Keys...
        SetKey("/Count", Integer.toString(KidsCounter));
        // In booklet mode /Count includes the padding pages.
        SetKey("/Kids", "["+KidsString+"]");
        super.write();
    }
}

// Local Variables:
// mode: java
// End:

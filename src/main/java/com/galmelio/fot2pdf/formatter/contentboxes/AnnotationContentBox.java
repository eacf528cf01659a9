/*
 * Represents a link annotation that targets either a page number or a named link, chosen by which
 * constructor is used. Its x and y position and the PDF annotation object are filled in after
 * construction through setters.
 */
package com.galmelio.fot2pdf.formatter.contentboxes;

import com.galmelio.fot2pdf.pdf.PDFlinkannotationobject;

/** A link annotation box that refers either to a named link or to a page number.
*/

public class AnnotationContentBox extends FlowingContentBox {

	/**
	 * Only the field matching this flag is meaningful. LinkRef stays null for page references, and
	 * PageRef stays 0 for named links.
	 */
	private boolean pagerefflag;
	private String LinkRef;
	private int PageRef;
	// and the PDFobject itself
	private PDFlinkannotationobject o;
    /**
     * Stored separately from the inherited position and are 0 until setX and setY are called.
     */
    private double x;
    private double y;

	public AnnotationContentBox(double nx, double nb, double nh, String inLinkRef){
		super(nx, nb, nh);
		LinkRef=inLinkRef;
		pagerefflag=false;
	}

	public AnnotationContentBox(double nx, double nb, double nh, int inPageRef){
		super(nx, nb, nh);
		pagerefflag=true;
		PageRef=inPageRef;
	}

	public boolean isPageRef(){
		return pagerefflag;
	}

	public boolean isLinkRef(){
		return !pagerefflag;
	}

	public int getPageRef(){
		return PageRef;
	}

	public String getLinkRef(){
		return LinkRef;
	}

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double newx) {
        x = newx;
    }

    public void setY(double newy) {
        y = newy;
    }

	public void setPDFobject(PDFlinkannotationobject newo) {
		o = newo;
	}

	/**
	 * Returns null until setPDFobject has been called.
	 */
	public PDFlinkannotationobject getPDFobject() {
		return o;
	}
}

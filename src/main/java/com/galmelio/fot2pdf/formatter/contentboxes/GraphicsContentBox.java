package com.galmelio.fot2pdf.formatter.contentboxes;

/**
 * Holds a string of PDF graphics operators to be drawn.
 */
public class GraphicsContentBox extends AnyContentBox {

	private String graphicsstring;
	/**
	 * Starts with an empty string so getGraphicsString never returns null through this
	 * constructor.
	 */
	public GraphicsContentBox() {
		this("");
	}
    /**
     * The string is stored as given and is expected to hold PDF content stream operators.
     */
    public GraphicsContentBox(String s) {
        setGraphicsString(s);
	}
    public void setGraphicsString(String s) {
        graphicsstring=s;
	}
	public String getGraphicsString() {
		return graphicsstring;
	}
}

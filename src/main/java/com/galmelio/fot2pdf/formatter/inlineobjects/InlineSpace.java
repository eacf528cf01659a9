/*
 * Inline blank of a given width; the two-argument form also takes over another object's link
 * target, score marker and sideline marker.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

public class InlineSpace extends InlineObject
{
	public InlineSpace(double w)
	{
		super();

		width=w;
	}

	public InlineSpace(double w,InlineObject o)
	{
		super();

		// Inherit links and marks from another object
		
		width=w;
		setLinkRef(o.getLinkRef());
		setScoreMarker(o.getScoreMarker());
		setSidelineMarker(o.getSidelineMarker());
	}	
}

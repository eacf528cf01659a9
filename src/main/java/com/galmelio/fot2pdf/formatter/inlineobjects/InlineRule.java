/*
 * Builds an inline rule from a formatting-tree node: orientation 'escapement' makes it horizontal,
 * anything else vertical. Its default length is the available width or height, which a length
 * attribute replaces. Only a horizontal rule takes up width, and height is always 0. getContent
 * draws the line with the saved inherited characteristics and moves it by the negated
 * position-point-shift.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

import com.galmelio.fot2pdf.formatter.DSSSL_InheritedCharacteristics;
import com.galmelio.fot2pdf.formatter.DSSSL_ParsedAttributes;
import com.galmelio.fot2pdf.formatter.Formatter;
import com.galmelio.fot2pdf.formatter.contentboxes.GraphicsContentBox;
import com.galmelio.fot2pdf.xml.xmlnode;

public class InlineRule extends InlineObject
{
	private double length;
	private boolean ishorizontal;
	/**
	 * Kept so getContent can draw with the inherited characteristics of the rule.
	 */
	private DSSSL_InheritedCharacteristics savedic;
	private double shift_y;

	public InlineRule(double maxwidth, double maxheight, xmlnode o, DSSSL_InheritedCharacteristics ic)
	{
		super();
		savedic=ic;

		setLinkRef(ic.internal_linkdestination);
		
		String orientation=o.getAttribute("orientation");

		ishorizontal=orientation.equals("escapement");

		if (ishorizontal)
		{
			length=maxwidth;
		}
		else
		{
			length=maxheight;
		}

		// optional: <length>

		shift_y=0;

		String attr=o.getAttribute("length");

		if (attr != null)
		{
			length=DSSSL_ParsedAttributes.readlen(attr);
		}

		// optional: <position-point-shift>

		attr=o.getAttribute("position-point-shift");

		if (attr != null)
		{
			// flip y shift because of PDF coord. system
			shift_y=-DSSSL_ParsedAttributes.readlen(attr);
		}
		width=0;
		
		if (ishorizontal)
		{
			width=length;
		}
		
		height=0;
		
	}

	/**
	 * Changes only the drawn length; width keeps the value set in the constructor.
	 */
	public void setLength(double newlength)
		{
			length=newlength;
		}
	
	public boolean isHorizontal()
		{
			return ishorizontal;
		}

	public GraphicsContentBox getContent()
		{
			GraphicsContentBox gb=new GraphicsContentBox();

			char ochar='h';
			
			if (!ishorizontal)
			{
				ochar='v';
			}
			
			gb.setGraphicsString(Formatter.makeLineDrawString(savedic, length, ochar));
			gb.moveby(0, shift_y);
			
			return gb;
		}
}

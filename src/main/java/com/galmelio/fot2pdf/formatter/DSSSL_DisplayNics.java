/*
 * Holds the spacing and page-break settings placed before and after a display box and fills them
 * from the attributes of a flow object node. updatebyxmlnode reads each attribute independently,
 * and an absent attribute leaves its field as it was, so values set earlier survive. Lengths go
 * through readlen and priorities through readint from the base class, which print a warning and
 * yield 0 for an unparsable number.
 */
package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.xml.xmlnode;

/**
 * Diese Klasse enthält die FO-Characteristics, um Boxen auf der Seite
 * plazieren zu können (Abstände und Umbrüche vor und nach einer Box).
 *
 * @see DSSSL_ParsedAttributes
 * @see DSSSL_InheritedCharacteristics
 */
public class DSSSL_DisplayNics extends DSSSL_ParsedAttributes
{
	/**
	 * updatebyxmlnode sets the min and max fields together with the length and corrects them so
	 * that min <= length <= max holds afterwards.
	 */
	public double	space_before_length			= 0.00;
	public double	space_before_min			= 0.00;
	public double	space_before_max			= 0.00;
	/**
	 * Starts true, and updatebyxmlnode can only clear it, when the attribute is exactly "false";
	 * any other value leaves it unchanged.
	 */
	public boolean	space_before_conditional	= true;
	public int		space_before_priority		= 0;
	/**
	 * When force is chosen, the numeric priority is left untouched and keeps whatever it held
	 * before.
	 */
	public boolean	space_before_priority_force	= false;

	public double	space_after_length			= 0.00;
	public double	space_after_min				= 0.00;
	public double	space_after_max				= 0.00;
	public boolean	space_after_conditional		= true;
	public int		space_after_priority		= 0;
	public boolean	space_after_priority_force	= false;

	/**
	 * Only the attribute value "page" sets these; no attribute value resets them to false.
	 */
	public boolean	break_before				= false;
	public boolean	break_after					= false;

	/**
	 * Aktualisiert die Daten dieser Klasse durch ein DSSSL-Flow-Object
	 */
	public void updatebyxmlnode(xmlnode node)
	{
		String value;

		// break before
		value = node.getAttribute("break-before");
		if (value != null)
		{
			if (value.equals("page")) break_before = true;
		}
		// break after
		value = node.getAttribute("break-after");
		if (value != null)
		{
			if (value.equals("page")) break_after = true;
		}

		// space before
		value = node.getAttribute("space-before");
		if (value != null)
		{
			space_before_length = readlen(value);
			// With no commas, min and max both equal the length. Each later part is read from just
			// after its comma to the end, and readlen stops at the first "pt". So "12pt,10pt,14pt"
			// gives length 12, min 10 and max 14, while "12pt,10pt" leaves max at 12.
			space_before_min = space_before_max = space_before_length;

			// wenn komma enthalten: min
			int i = value.indexOf(',');
			if (i > -1)
			{
				space_before_min = readlen(value.substring(i + 1, value.length()));
				// wieder komma enthalten: max
				i = value.indexOf(',', i + 1);
				if (i > -1)
				{
					space_before_max = readlen(value.substring(i + 1, value.length()));
				}
			}
			// Inkonsistente Werte korrigieren:
			if (space_before_min > space_before_length)
			{
				// A min above the length, as in "12pt,15pt", is lowered to 12 with a warning; a
				// max below the length is raised the same way.
				space_before_min = space_before_length;
				Status.println("Warning! space-before-min is greater than space-before-length!");
			}
			if (space_before_max < space_before_length)
			{
				space_before_max = space_before_length;
				Status.println("Warning! space-before-max is less than space-before-length!");
			}
		}
		value = node.getAttribute("space-before-conditional");
		if (value != null)
		{
			if (value.equals("false")) space_before_conditional = false;
		}
		value = node.getAttribute("space-before-priority");
		if (value != null)
		{
			if (value.equals("force"))
			{
				space_before_priority_force = true;
			}
			else
			{
				space_before_priority_force = false;
				// Any value other than "force" clears the force flag and is read as an integer, so
				// "high" gives 0 with a warning.
				space_before_priority = readint(value);
			}
		}

		// space after
		value = node.getAttribute("space-after");
		if (value != null)
		{
			space_after_length = readlen(value);
			// Parsed exactly like space-before, including the comma-separated min and max and the
			// corrections.
			space_after_min = space_after_max = space_after_length;

			// wenn komma enthalten: min
			int i = value.indexOf(',');
			if (i > -1)
			{
				space_after_min = readlen(value.substring(i + 1, value.length()));
				// wieder komma enthalten: max
				i = value.indexOf(',', i + 1);
				if (i > -1)
				{
					space_after_max = readlen(value.substring(i + 1, value.length()));
				}
			}
			// Inkonsistente Werte korrigieren:
			if (space_after_min > space_after_length)
			{
				space_after_min = space_after_length;
				Status.println("Warning! space-after-min is greater than space-after-length!");
			}
			if (space_after_max < space_after_length)
			{
				space_after_max = space_after_length;
				Status.println("Warning! space-after-max is less than space-after-length!");
			}
		}
		value = node.getAttribute("space-after-conditional");
		if (value != null)
		{
			if (value.equals("false")) space_after_conditional = false;
		}
		value = node.getAttribute("space-after-priority");
		if (value != null)
		{
			if (value.equals("force"))
			{
				space_after_priority_force = true;
			}
			else
			{
				space_after_priority_force = false;
				space_after_priority = readint(value);
			}
		}

	}


}

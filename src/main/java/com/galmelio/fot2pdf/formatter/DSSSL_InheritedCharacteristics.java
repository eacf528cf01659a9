/*
 * Carries the characteristics a flow object passes on to its content, with fixed defaults, and
 * overwrites them from a node's attributes. They cover page geometry and margins, colours, font
 * selection, line breaking, hyphenation, rules, table cell margins and whitespace handling.
 * updatebyxmlnode changes only the fields whose attribute is present, so applying it to an object
 * made by copy() keeps every value the node does not set. Lengths are parsed by readlen as points
 * and integers by readint, and both give 0 with a warning on bad numbers. The colour and width
 * helpers turn the stored values into stream text and available widths.
 */
package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.formatter.attachmentmarkers.ScoreMarker;
import com.galmelio.fot2pdf.formatter.attachmentmarkers.SidelineMarker;
import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.StringTools;
import com.galmelio.fot2pdf.xml.xmlnode;

/**
 * Diese Klasse enthält die verschiedenen FO-Characteristics,
 * die von einem Element zum nächsten innerhalb eines
 * Flow-Objects vererbt werden.
 * Sie werden vom formatter benutzt,
 * um festzustellen, wie ein Textteil am
 * besten dargestellt werden kann.
 */

public class DSSSL_InheritedCharacteristics extends DSSSL_ParsedAttributes
{

	/**
	 * The default page is 595 by 842 points, the A4 size, and every length here is in points as
	 * produced by readlen.
	 */
	public double	page_width					= 595;
	public double	page_height					= 842;
	public double	left_margin					= 0;
	public double	right_margin				= 0;
	public double	top_margin					= 0;
	public double	bottom_margin				= 0;
	public double	header_margin				= 0;
	public double	footer_margin				= 0;

	/**
	 * Colour components lie between 0 and 1, each a parsed hex byte divided by 255; all six start
	 * at 0, which is black.
	 */
	public double	color_r						= 0;
	public double	color_g						= 0;
	public double	color_b						= 0;
	public double	backgroundcolor_r			= 0;
	public double	backgroundcolor_g			= 0;
	public double	backgroundcolor_b			= 0;

	/**
	 * Stays null unless a node gives font-name explicitly.
	 */
	public String	font_name					= null;
	public double	font_size					= 10;
	public double	line_spacing				= 12;
	/**
	 * The value -1 marks these three as not set, and updatebyxmlnode stores -1 again when the
	 * attribute is "false".
	 */
	public double	min_pre_line_spacing		= -1;
	public double	min_post_line_spacing		= -1;
	public double	min_leading					= -1;
	public String	quadding					= "start";
	public String	font_family_name			= "iso-serif";
	public String	font_weight					= "medium";
	public String	font_posture				= "upright";
	public String	font_structure				= "solid";
	public String	font_proportionate_width	= "medium";
	public double	position_point_shift		= 0;

	public double	start_indent				= 0;
	public double	end_indent					= 0;
	public double	first_line_start_indent		= 0;
	public double	last_line_end_indent		= 0;
	public String	last_line_quadding			= "relative";
	public double	last_line_justify_limit		= 0;
	public double	justify_glyph_space_max_add	= 0;
	public double	justify_glyph_space_max_remove	= 0;
	public boolean	hanging_punct				= false;
	public int		widow_count					= 2;
	public int		orphan_count				= 2;
	public int		hyphenation_ladder_count	= 0;
	public int		hyphenation_remain_char_count	= 2;
	public int		hyphenation_push_char_count	= 2;
	public boolean	hyphenation_keep			= false;
	public String	line_breaking_method		= "";
	public String	line_composition_method		= "";
	public double	line_thickness				= 1;
	public double	line_sep					= 1;
	public int		line_repeat					= 1;
	public String	line_cap					= "butt";
	public double	field_width					= 0;
	public String	field_align					= "start";
	public double	cell_before_row_margin		= 0;
	public double	cell_after_row_margin		= 0;
	public double	cell_before_column_margin	= 0;
	public double	cell_after_column_margin	= 0;
	public String	box_type					= "border";
	public String	display_alignment			= "start";

	/**
	 * updatebyxmlnode never sets these three internal_ fields. Because copy() is shallow, the two
	 * marker objects are shared between an original and its copy.
	 */
	public String	internal_linkdestination	= "";
	public SidelineMarker	internal_sideline	= null;
	public ScoreMarker		internal_score		= null;

	public String	input_whitespace_treatment	= "preserve";

	/**
	 * Updates these FO-Characteristics
	 * with information read from an XML-node
	 @see xmlnode
	*/
	public void updatebyxmlnode(xmlnode node)
	{
		String value;

		// page-width
		value = node.getAttribute("page-width");
		if (value != null)
		{
			// readlen parses the text before the first "pt", so every length attribute must carry
			// that suffix: "595pt" gives 595.
			page_width = readlen(value);
		}
		// page-height
		value = node.getAttribute("page-height");
		if (value != null)
		{
			page_height = readlen(value);
		}
		// left-margin
		value = node.getAttribute("left-margin");
		if (value != null)
		{
			left_margin = readlen(value);
		}
		// right-margin
		value = node.getAttribute("right-margin");
		if (value != null)
		{
			right_margin = readlen(value);
		}
		// top-margin
		value = node.getAttribute("top-margin");
		if (value != null)
		{
			top_margin = readlen(value);
		}
		// bottom-margin
		value = node.getAttribute("bottom-margin");
		if (value != null)
		{
			bottom_margin = readlen(value);
		}
		// header-margin
		value = node.getAttribute("header-margin");
		if (value != null)
		{
			header_margin = readlen(value);
		}
		// footer-margin
		value = node.getAttribute("footer-margin");
		if (value != null)
		{
			footer_margin = readlen(value);
		}

		// font information
		value = node.getAttribute("font-name");
		if (value != null)
		{
			font_name = value;
		}
		// font-family-name
		value = node.getAttribute("font-family-name");
		if (value != null)
		{
			font_family_name = value;
		}
		// font-weight
		value = node.getAttribute("font-weight");
		if (value != null)
		{
			font_weight = value;
		}
		// "false" wird als "medium" behandelt:
		if (font_weight.equals("false"))
		{
			// This check runs whether or not the node has font-weight, so a "false" weight held
			// from before is also turned into "medium".
			font_weight = "medium";
		}
		// font-posture
		value = node.getAttribute("font-posture");
		if (value != null)
		{
			font_posture = value;
		}
		// font-structure
		value = node.getAttribute("font-structure");
		if (value != null)
		{
			font_structure = value;
		}
		// font-proportionate-width
		value = node.getAttribute("font-proportionate-width");
		if (value != null)
		{
			font_proportionate_width = value;
		}
		// quadding
		value = node.getAttribute("quadding");
		if (value != null)
		{
			// Keyword attributes such as quadding are stored verbatim, without checking them
			// against a set of allowed values.
			quadding = value;
		}
		// font-size
		value = node.getAttribute("font-size");
		if (value != null)
		{
			font_size = readlen(value);
		}
		// line-spacing
		value = node.getAttribute("line-spacing");
		if (value != null)
		{
			line_spacing = readlen(value);
		}
		// min-pre-line-spacing
		value = node.getAttribute("min-pre-line-spacing");
		if (value != null)
		{
			if (value.equals("false"))
			{
				// "false" restores the unset marker -1, and any other value is read as a length,
				// so "2pt" gives 2.
				min_pre_line_spacing = -1;
			}
			else
			{
				min_pre_line_spacing = readlen(value);
			}
		}
		// min-post-line-spacing
		value = node.getAttribute("min-post-line-spacing");
		if (value != null)
		{
			if (value.equals("false"))
			{
				min_post_line_spacing = -1;
			}
			else
			{
				min_post_line_spacing = readlen(value);
			}
		}
		// min-leading
		value = node.getAttribute("min-leading");
		if (value != null)
		{
			if (value.equals("false"))
			{
				min_leading = -1;
			}
			else
			{
				min_leading = readlen(value);
			}
		}

		// position-point-shift
		value = node.getAttribute("position-point-shift");
		if (value != null)
		{
			position_point_shift = readlen(value);
		}

		// start-indent
		value = node.getAttribute("start-indent");
		if (value != null)
		{
			// Indents are plain lengths; getIndentedBoxWidth subtracts start and end indent from
			// the page width minus the margins.
			start_indent = readlen(value);
		}
		// end-indent
		value = node.getAttribute("end-indent");
		if (value != null)
		{
			end_indent = readlen(value);
		}
		// first-line-start-indent
		value = node.getAttribute("first-line-start-indent");
		if (value != null)
		{
			first_line_start_indent = readlen(value);
		}
		// last-line-end-indent
		value = node.getAttribute("last-line-end-indent");
		if (value != null)
		{
			last_line_end_indent = readlen(value);
		}
		// last-line-quadding
		value = node.getAttribute("last-line-quadding");
		if (value != null)
		{
			last_line_quadding = value;
		}
		// last-line-justify-limit
		value = node.getAttribute("last-line-justify-limit");
		if (value != null)
		{
			last_line_justify_limit = readlen(value);
		}
		// justify-glyph-space-max-add
		value = node.getAttribute("justify-glyph-space-max-add");
		if (value != null)
		{
			justify_glyph_space_max_add = readlen(value);
		}
		// justify-glyph-space-max-remove
		value = node.getAttribute("justify-glyph-space-max-remove");
		if (value != null)
		{
			justify_glyph_space_max_remove = readlen(value);
		}
		// hanging-punct
		value = node.getAttribute("hanging-punct");
		if (value != null)
		{
			// Only the exact value "true" enables hanging punctuation; any other given value
			// disables it.
			hanging_punct = value.equals("true");
		}
		// widow-count
		value = node.getAttribute("widow-count");
		if (value != null)
		{
			// readint trims surrounding spaces first, so " 3 " gives 3, and a non-numeric count
			// becomes 0 with a warning.
			widow_count = readint(value);
		}
		// orphan-count
		value = node.getAttribute("orphan-count");
		if (value != null)
		{
			orphan_count = readint(value);
		}
		// hyphenation-ladder-count
		value = node.getAttribute("hyphenation-ladder-count");
		if (value != null)
		{
			hyphenation_ladder_count = readint(value);
		}
		// hyphenation-remain-char-count
		value = node.getAttribute("hyphenation-remain-char-count");
		if (value != null)
		{
			hyphenation_remain_char_count = readint(value);
		}
		// hyphenation-push-char-count
		value = node.getAttribute("hyphenation-push-char-count");
		if (value != null)
		{
			hyphenation_push_char_count = readint(value);
		}
		// hyphenation-keep
		value = node.getAttribute("hyphenation-keep");
		// "false" switches the flag off, any other value on. Without the attribute, the current value stays.
		if (value != null)
		{
			hyphenation_keep = !value.equals("false");
		}
		// line-breaking-method
		value = node.getAttribute("line-breaking-method");
		if (value != null)
		{
			line_breaking_method = value;
		}
		// line-composition-method
		value = node.getAttribute("line-composition-method");
		if (value != null)
		{
			line_composition_method = value;
		}
		// line-thickness
		value = node.getAttribute("line-thickness");
		if (value != null)
		{
			// Thickness and separation are lengths and need the pt suffix, unlike line-repeat
			// below.
			line_thickness = readlen(value);
		}
		// line-sep
		value = node.getAttribute("line-sep");
		if (value != null)
		{
			line_sep = readlen(value);
		}
		// line-repeat
		value = node.getAttribute("line-repeat");
		if (value != null)
		{
			// line-repeat is read as an integer, so "2" works but "2pt" gives 0 with a warning.
			line_repeat = readint(value);
		}
		// line-cap
		value = node.getAttribute("line-cap");
		if (value != null)
		{
			line_cap = value;
		}
		// field-width
		value = node.getAttribute("field-width");
		if (value != null)
		{
			field_width = readlen(value);
		}
		// field-align
		value = node.getAttribute("field-align");
		if (value != null)
		{
			field_align = value;
		}
		// cell-before-row-margin
		value = node.getAttribute("cell-before-row-margin");
		if (value != null)
		{
			cell_before_row_margin = readlen(value);
		}
		// cell-after-row-margin
		value = node.getAttribute("cell-after-row-margin");
		if (value != null)
		{
			cell_after_row_margin = readlen(value);
		}
		// cell-before-column-margin
		value = node.getAttribute("cell-before-column-margin");
		if (value != null)
		{
			cell_before_column_margin = readlen(value);
		}
		// cell-after-column-margin
		value = node.getAttribute("cell-after-column-margin");
		if (value != null)
		{
			cell_after_column_margin = readlen(value);
		}
		// display-alignment
		value = node.getAttribute("display-alignment");
		if (value != null)
		{
			display_alignment = value;
		}

		// box-type
		value = node.getAttribute("box-type");
		if (value != null)
		{
			box_type = value;
		}

		// color hex
		value = node.getAttribute("color");
		if (value != null)
		{
			// The value needs at least seven characters. The first, typically '#', is skipped, and
			// characters 1-2, 3-4 and 5-6 are each read as a hex byte and scaled by 1/255, so a
			// byte of 255 gives 1.0 and 128 about 0.502. Shorter strings make substring throw
			// StringIndexOutOfBoundsException.
			color_r = ((double) StringTools.readHexByteString(value.substring(1, 3))) / 255.0;
			color_g = ((double) StringTools.readHexByteString(value.substring(3, 5))) / 255.0;
			color_b = ((double) StringTools.readHexByteString(value.substring(5, 7))) / 255.0;
		}

		// background-color hex
		value = node.getAttribute("background-color");
		if (value != null)
		{
			// Parsed the same way as color, with the same seven-character requirement.
			backgroundcolor_r = ((double) StringTools.readHexByteString(value.substring(1, 3))) / 255.0;
			backgroundcolor_g = ((double) StringTools.readHexByteString(value.substring(3, 5))) / 255.0;
			backgroundcolor_b = ((double) StringTools.readHexByteString(value.substring(5, 7))) / 255.0;
		}

		// input-whitespace-treatment
		value = node.getAttribute("input-whitespace-treatment");
		if (value != null)
		{
			input_whitespace_treatment = value;
		}
	}

	/**
	 * Hilfsfunktion fuer colorstring
	 * @see #getColorString
	 * @see #getBackgroundColorString
	*/
	String getAnyColorString(double cr, double cg, double cb)
	{
		// Pure black takes a shortcut to the literal "0 0 0 ", and otherwise each component goes
		// through GenericTools.round3. Both forms end with a space, so the three numbers are
		// followed directly by whatever the caller appends.
		if ((cr == 0) && (cg == 0) && (cb == 0))
		{
			return "0 0 0 ";
		}
		return GenericTools.round3(cr) + " " + GenericTools.round3(cg) + " " + GenericTools.round3(cb) + " ";
	}

	/**
	 * Gibt damit verbundenen Text fuer RGB-Farbe fuer den Stream aus
	 */
	public String getColorString()
	{
		// Both public colour methods share getAnyColorString, so foreground and background text
		// come out in the same format.
		return getAnyColorString(color_r, color_g, color_b);
	}

	/**
	 * Gibt damit verbundenen Text fuer RGB-Hintergrundfarbe fuer den Stream aus
	 */
	public String getBackgroundColorString()
	{
		return getAnyColorString(backgroundcolor_r, backgroundcolor_g, backgroundcolor_b);
	}

	/**
	 * Liefert die Breite die verfuegbar ist, wenn der Bereich ausgefuellt werden
	 * soll
	 */
	public double getFullBoxWidth()
	{
		// Only margins are subtracted, not indents: with the default 595 width and left and right
		// margins of 72 this gives 451.
		return page_width - left_margin - right_margin;
	}

	/**
	 * Liefert die Breite die verfuegbar ist, wenn der Bereich ausgefuellt werden
	 * soll und bereits start-indent und end-indent beruecksichtigt wurden
	 */
	public double getIndentedBoxWidth()
	{
		// Subtracts the start and end indents as well: the 451 from the example above minus
		// indents of 20 and 10 gives 421.
		return page_width - left_margin - right_margin - start_indent - end_indent;
	}

	/**
	 * Erzeugt eine Kopie dieser Klasse
	 */
	public DSSSL_InheritedCharacteristics copy()
	{
		// The clone from DSSSL_ParsedAttributes is shallow: numbers are copied, strings are shared
		// but immutable, and the sideline and score markers are the same objects in both. Because
		// the base class implements Cloneable, its null fallback does not occur here.
		return (DSSSL_InheritedCharacteristics) clone();
	}
}

/*
 * Holds the current text parameters for PDF output (font, size, rendering mode, spacing, rise,
 * colour, link and marker references) together with line-layout values such as quadding, indents,
 * width and leading. updatebyicwithpdf fills it from a DSSSL inherited-characteristics object,
 * resolving the font through the PDF output file and mapping quadding keywords to single letters.
 * getString emits a full set of PDF text-state operators, while getDiffString emits only those
 * needed to move from a previous state. Callers can keep the last written state, taken with copy,
 * to compare against.
 */
package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.formatter.attachmentmarkers.ScoreMarker;
import com.galmelio.fot2pdf.formatter.attachmentmarkers.SidelineMarker;
import com.galmelio.fot2pdf.pdf.PDFfontobject;
import com.galmelio.fot2pdf.pdf.PDFoutfile;
import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.tools.StringTools;

public class TextState implements Cloneable {
	// Text state class based on the PDF Text State.

	// Parameters stored have following normal defaults:
	//
	// font			-	no default (must be set by user before output!)
	// size			-	12
	// rendering	-	0 (Fill)
	// wordspace	-	0
	// charspace	-	0
	// leading		-	14.4

	private PDFfontobject font = null; // Must be set before output, or
										// output fails with a
										// NullPointerException!
	private double size = 12;
	/**
	 * An empty string means no link; a non-empty value makes getString and getDiffString
	 * substitute the link colour when FormatterParameters allows it.
	 */
	private String aktref;
	private SidelineMarker aktsideline;
	private ScoreMarker aktscore = null;
	/**
	 * Stored as operand text with a trailing space, because the rg or RG operator is appended
	 * directly to it when written.
	 */
	private String colorstring;

	/**
	 * A nonzero mode makes the writers add a stroke line width and use RG instead of rg for the
	 * colour.
	 */
	private int rendering;
	private double textrise = 0;
	private double wordspace;
	private double charspace;

	/**
	 * One letter per alignment as set in updatebyicwithpdf: l start, r end, c center, b justify;
	 * the last-line value also uses x for relative.
	 */
	private char quadding;
	private char lastquadding;
	private double leading;
	private double width;
	private double lastjustifylimit ;
	private double start_indent;
	private double end_indent;
	private double first_line_start_indent;
	private double last_line_end_indent;


	// Constructor
	public TextState() {
		rendering = 0;
		wordspace = 0;
		charspace = 0;
		setQuadding('l');
		setLeading(14.4);
        setWidth(1000);
        setIndents(0,0,0,0);
        // x is the letter updatebyicwithpdf uses for relative last-line quadding.
        setLastLineQuadding('x');
        setLastLineJustifyLimit(0);
		// getString treats exactly this string as needing no colour operator.
		setColorString("0 0 0 ");
		aktref = "";
		aktsideline=null;
	}

	public PDFfontobject setFont(PDFfontobject newfont) {
		// Sets a new font object for writing
		font = newfont;
		return font;
	}

	public PDFfontobject getFont() {
		// return current font object
		return font;
	}

	public double setSize(double newsize) {
		// Sets font size for writing
		size = newsize;
		return size;
	}

	public double getSize() {
		// returns actual font size
		return size;
	}

	public void setWordspace(double newWordspaceVal) {
		wordspace = newWordspaceVal;
	}

	public double getWordspace() {
		return wordspace;
	}

	/**
	 * Accumulates rather than replaces, e.g. 1.5 plus 0.5 gives 2.
	 */
	public void addWordspace(double addWordspaceVal) {
		wordspace += addWordspaceVal;
	}

	public void setCharspace(double newCharspaceVal) {
		charspace = newCharspaceVal;
	}

	public double getCharspace() {
		return charspace;
	}

	public void addCharspace(double addCharspaceVal) {
		charspace += addCharspaceVal;
	}

	public double setTextrise(double newTextrise) {
		textrise = newTextrise;
		return textrise;
	}

	public double getTextrise() {
		return textrise;
	}

	public int setRendering(int newRendering) {
		rendering = newRendering;
		return rendering;
	}

	public int getRendering() {
		return rendering;
	}

	public void setLinkRef(String s) {
		// Set link destination for next text rendering commands
		aktref = s;
	}

	public String getLinkRef() {
		return aktref;
	}

	public void setSidelineMarker(SidelineMarker o) {
		aktsideline = o;
	}

	public SidelineMarker getSidelineMarker() {
		return aktsideline;
	}

	public void setScoreMarker(ScoreMarker o) {
		aktscore = o;
	}
	public ScoreMarker getScoreMarker() {
		return aktscore;
	}

	public void setColorString(String s) {
		colorstring = s;
	}
	public String getColorString() {
		return colorstring;
	}
    public void setLeading(double newLeading) {
		leading = newLeading;

    }

    public double getLeading() {
		return leading;
    }

    public void setQuadding(char q) {
    	quadding=q;
    }

    public char getQuadding() {
    	return quadding;
    }

    public void setLastLineQuadding(char q) {
    	lastquadding=q;
    }

    public char getLastLineQuadding() {
    	return lastquadding;
    }

    public void setLastLineJustifyLimit(double w) {
    	lastjustifylimit=w;
    }

    public double getLastLineJustifyLimit() {
    	return lastjustifylimit;
    }

    public void setWidth(double w) {
    	width=w;
    }

    public double getWidth() {
    	return width;
    }
    public void setIndents(double si,double ei,double fsi,double lei) {
    	start_indent=si;
    	end_indent=ei;
    	first_line_start_indent=fsi;
    	last_line_end_indent=lei;
    }

    public double getStartIndent() {
    	return start_indent;
    }

    public double getEndIndent() {
    	return end_indent;
    }

    public double getFirstLineStartIndent() {
    	return first_line_start_indent;
    }


    public double getLastLineEndIndent() {
    	return last_line_end_indent;
    }

	void updatebyicwithpdf(DSSSL_InheritedCharacteristics ic,PDFoutfile pdf) {
		// Updates the Text state with given document IC and PDF object
		if (ic.font_name != null) {
			// An explicit font name wins; otherwise the font is looked up by family, weight,
			// posture, structure and proportionate width.
			setFont(pdf.getFont(ic.font_name));
		} else {
			setFont(pdf.getFont(ic.font_family_name, ic.font_weight,
					ic.font_posture, ic.font_structure,
					ic.font_proportionate_width));
		}
		// Outline structure selects rendering mode 1, so getString adds a line width of size/50,
		// e.g. 0.24 for 12-point text.
		if (ic.font_structure.equals("outline")) {
			setRendering(1);
		} else {
			setRendering(0);
		}
		setSize(ic.font_size);
		setLinkRef(ic.internal_linkdestination);
		setSidelineMarker(ic.internal_sideline);
		setScoreMarker(ic.internal_score);
		setTextrise(ic.position_point_shift);
		setColorString(ic.getColorString());

		// An unrecognised keyword keeps the previous quadding letter and only prints a warning.
		if (ic.quadding.equals("start")) {
			setQuadding('l');
		} else if (ic.quadding.equals("end")) {
			setQuadding('r');
		} else if (ic.quadding.equals("center")) {
			setQuadding('c');
		} else if (ic.quadding.equals("justify")) {
			setQuadding('b');
		} else {
			Status
					.println("\rWARNING! Unsupported Quadding \"" + ic.quadding
							+ "\" ignored!");
		}
		// Separate ifs: an unrecognised last-line keyword leaves the previous letter unchanged and
		// prints no warning.
		if (ic.last_line_quadding.equals("start")) {
			setLastLineQuadding('l');
		}
		if (ic.last_line_quadding.equals("end")) {
			setLastLineQuadding('r');
		}
		if (ic.last_line_quadding.equals("center")) {
			setLastLineQuadding('c');
		}
		if (ic.last_line_quadding.equals("justify")) {
			setLastLineQuadding('b');
		}
		if (ic.last_line_quadding.equals("relative")) {
			setLastLineQuadding('x');
		}
		setLastLineJustifyLimit(ic.last_line_justify_limit);
		setIndents(ic.start_indent,ic.end_indent,ic.first_line_start_indent,ic.last_line_end_indent);
		setLeading(ic.line_spacing);
		setWidth(ic.getFullBoxWidth());

	}

	/**
	 * Fonts are compared by object identity, so two distinct font objects never match even if
	 * equivalent.
	 */
	public boolean equalsforkerning(TextState comp) {
		// Returns true if font size, textrise and font identity matches, to
		// perform kerning on strings with the same parameters.
		return ((size == comp.getSize()) && (textrise == comp.getTextrise()) && (font == comp
				.getFont()));
	}

	/**
	 * Word and character spacing are not compared, so runs differing only in those still count as
	 * one line run.
	 */
	public boolean equalsfortextline(TextState comp) {
		// Returns true if font size, textrise, font identity, rendering, link
		// destination and color match, so text is rendered immediately after another.
		return ((size == comp.getSize()) && (textrise == comp.getTextrise())
				&& (font == comp.getFont()) && (rendering == comp.getRendering())
				&& (getLinkRef().equals(comp.getLinkRef())) && (colorstring.equals(comp.getColorString())));
	}

	public String getString() {
		// Font must be set by now, since its name opens the Tf operator.
		String l = font.getName() + " " + GenericTools.round3(size) + " Tf";
		if (rendering != 0) {
			// E.g. rendering 1 at size 12 appends the Tr operator plus a line width of
			// round3(0.24) with the w operator.
			l = StringTools.AddSpacedString(l, rendering + " Tr "
					+ GenericTools.round3(size / 50) + " w");
		}
		if (wordspace != 0) {
			l = StringTools.AddSpacedString(l, GenericTools.round3(wordspace)
					+ " Tw");
		}
		if (charspace != 0) {
			l = StringTools.AddSpacedString(l, GenericTools.round3(charspace)
					+ " Tc");
		}
		if (textrise != 0) {
			l = StringTools.AddSpacedString(l, GenericTools.round3(textrise)
					+ " Ts");
		}
		// The substitution is local to this output; colorstring itself stays unchanged.
		String localcolorstring = colorstring;
		if ((!getLinkRef().equals(""))&&(FormatterParameters.getLinkHighlightingFlag())) {
			localcolorstring = "0 0 0.8 ";
		}
		// Stroked text needs the stroke colour operator RG, filled text the fill operator rg.
		if (!localcolorstring.equals("0 0 0 ")) {
			if (rendering == 0) {
				l = StringTools
						.AddSpacedString(l, localcolorstring + "rg");
			} else {
				l = StringTools
						.AddSpacedString(l, localcolorstring + "RG");
			}
		}
		// The trailing space lets the result be concatenated directly with the following text
		// operators.
		l = l + " ";
		return l;
	}

	public String getDiffString(TextState previous) {
		// Generates set commands, that transforms previous state into actual
		// state.
		String l = "";
		// Font and size share the Tf operator, so a change in either re-emits both.
		if ((size != previous.getSize()) || (font != previous.getFont())) {
			l = StringTools.AddSpacedString(l, font.getName() + " "
					+ GenericTools.round3(size) + " Tf");
		}
		// A rendering change also re-emits the line width computed from the current size.
		if (rendering != previous.getRendering()) {
			l = StringTools.AddSpacedString(l, rendering + " Tr "
					+ GenericTools.round3(size / 50) + " w");
		}
		if (wordspace != previous.getWordspace()) {
			l = StringTools.AddSpacedString(l, GenericTools.round3(wordspace)
					+ " Tw");
		}
		if (charspace != previous.getCharspace()) {
			l = StringTools.AddSpacedString(l, GenericTools.round3(charspace)
					+ " Tc");
		}
		if (textrise != previous.getTextrise()) {
			l = StringTools.AddSpacedString(l, GenericTools.round3(textrise)
					+ " Ts");
		}
		String localcolorstring = colorstring;
		// A change between fill and stroke rendering needs the colour in the other operator.
		boolean docolorstring = !localcolorstring.equals(previous
				.getColorString()) || (rendering != previous.getRendering());
		// Any change of link destination forces colour output: entering a link writes the link
		// colour, and leaving one (new reference empty) writes the stored colour back.
		if (!getLinkRef().equals(previous.getLinkRef())) {
			if ((!getLinkRef().equals(""))&&(FormatterParameters.getLinkHighlightingFlag())) {
				localcolorstring = "0 0 0.8 ";
			}
			docolorstring = true;
		}
		if (docolorstring) {
			if (rendering == 0) {
				l = StringTools
						.AddSpacedString(l, localcolorstring + "rg");
			} else {
				l = StringTools
						.AddSpacedString(l, localcolorstring + "RG");
			}
		}
		// An unchanged state yields the empty string with no trailing space, so nothing is
		// written.
		if (!l.equals("")) {
			l = l + " ";
		}
		return l;
	}

	/**
	 * Font, size, colour and spacing are left untouched; only layout values return to their
	 * constructor defaults.
	 */
	void simplify() {
		// Turns off all alignment parameters
		setIndents(0,0,0,0);
		setQuadding('l');
		setLastLineQuadding('x');
	}

	/**
	 * super.clone copies fields shallowly, so font and marker objects are shared with the copy;
	 * because the class implements Cloneable the catch branch is not reached and null is not
	 * returned.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	/**
	 * Typed wrapper over clone used to snapshot a state for later getDiffString comparisons.
	 */
	public TextState copy() {
		return (TextState) clone();
	}

}

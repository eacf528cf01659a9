/*
 * Checks three parsing rules with JUnit: splitting a public identifier into a header, a type, a
 * value and numeric attributes; building a font base name from family, weight and posture; and
 * reading point lengths and space triples from a paragraph element's attributes.
 */
package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.galmelio.fot2pdf.formatter.DSSSL_DisplayNics;
import com.galmelio.fot2pdf.formatter.DSSSL_ParsedAttributes;
import com.galmelio.fot2pdf.tools.LogicalFont;
import com.galmelio.fot2pdf.tools.PublicID;
import com.galmelio.fot2pdf.xml.xmlnode;

import org.junit.jupiter.api.Test;

class RulesTest
{
	@Test
	void publicIdentifiers()
	{
		// The expected split is a header up to the final //, then a type, a value and name=number
		// attributes separated by ::, with each number read as a double.
		PublicID id = new PublicID("UNREGISTERED::Jane Sample//fot2pdf//line-breaking-method::optimizing::tolerance=3::changelength=-1");
		assertTrue(id.isCorrect());
		assertEquals("UNREGISTERED::Jane Sample//fot2pdf", id.getHeader());
		assertEquals("line-breaking-method", id.getType());
		assertEquals("optimizing", id.getValue());
		assertEquals(3.0, id.getAttributeValue("tolerance"));
		assertEquals(-1.0, id.getAttributeValue("changelength"));
		// an attribute without a name
		assertEquals(7.0, new PublicID("a//type::value::7").getAttributeValue(""));
		assertFalse(id.hasAttribute("hyphenpenalty"));
		assertTrue(new PublicID("").isCorrect() && new PublicID("").isEmpty());
		// Each rejected identifier lacks one required part: the // separator, a value after the
		// type, or a numeric attribute value.
		assertFalse(new PublicID("no header").isCorrect());
		assertFalse(new PublicID("a//type-without-value").isCorrect());
		assertFalse(new PublicID("a//type::value::tolerance=high").isCorrect());
	}

	@Test
	void fontBaseNames()
	{
		// The base name joins the trimmed family, the weight and the posture, and drops a normal
		// or empty posture; the last two arguments change none of the expected names.
		assertEquals("iso-serif-bolditalic", LogicalFont.getBaseName("iso-serif", "bold", "italic", "solid", "medium"));
		assertEquals("iso-sanserif-medium", LogicalFont.getBaseName(" iso-sanserif ", "medium", "normal", "solid", "medium"));
		assertEquals("iso-monospace-bold", LogicalFont.getBaseName("iso-monospace", "bold", "", "solid", "medium"));
	}

	@Test
	void lengthsAndSpaces()
	{
		assertEquals(12.5, DSSSL_ParsedAttributes.readlen("12.5pt"));
		// Text that is not a number is expected to give 0 rather than an exception.
		assertEquals(0, DSSSL_ParsedAttributes.readlen("abcpt"));
		DSSSL_DisplayNics d = new DSSSL_DisplayNics();
		// space-before lists the length, minimum and maximum in that order; space-after gives
		// length 10 and minimum 12, and with no third value its maximum is expected to equal the
		// length.
		d.updatebyxmlnode(new xmlnode("<paragraph space-before=\"12pt,6pt,18pt\" space-after=\"10pt,12pt\" break-after=\"page\">", null));
		assertEquals(12, d.space_before_length);
		assertEquals(6, d.space_before_min);
		assertEquals(18, d.space_before_max);
		// a minimum above the length is lowered to it
		assertEquals(10, d.space_after_min);
		assertEquals(10, d.space_after_max);
		assertTrue(d.break_after && !d.break_before);
	}
}

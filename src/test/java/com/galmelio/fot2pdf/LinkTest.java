/*
 * Checks links, anchors and page-number references in a converted PDF, and the switch that colours
 * link text. A paragraph on page 1 links to an anchor on page 2 and to a URI, and it references
 * the page of an anchor inside a table cell. The test reads the annotations of page 1 in order and
 * follows each one to its page or URI. It then converts again with link highlighting turned off.
 */
package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.galmelio.fot2pdf.formatter.FormatterParameters;

import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTest
{
	@TempDir
	Path dir;

	/**
	 * Tags that switch off the four borders of a table; replacing the "table." prefix gives the
	 * same tags for a cell. ConvertTest reuses this string.
	 */
	static final String BORDERS = "<table.before-row-border border-present=\"false\"/>\n<table.after-row-border border-present=\"false\"/>\n"
		+ "<table.before-column-border border-present=\"false\"/>\n<table.after-column-border border-present=\"false\"/>\n";

	// links to anchors on a later page (in a paragraph or a table cell), to a URI, and a
	// page-number reference; -l decides whether link text is blue
	@Test
	void linksPointToAnchorPagesOrUris() throws Exception
	{
		String body = "<paragraph>\n<link destination=\"far\">\n<text>Go far</text>\n</link>\n<text> or to the </text>\n"
			+ "<link destination=\"http://example.org/\">\n<text>web</text>\n</link>\n<text>, see page </text>\n"
			+ "<page-number ref=\"cell\"/>\n</paragraph>\n"
			+ "<paragraph break-before=\"page\">\n<a name=\"far\"/>\n<text>Far away</text>\n</paragraph>\n"
			+ "<table>\n" + BORDERS + "<table-column column-number=\"1\" width=\"100pt\"/>\n<table-row>\n<table-cell column-number=\"1\">\n"
			+ BORDERS.replace("table.", "table-cell.") + "<paragraph>\n<a name=\"cell\"/>\n<text>In a cell</text>\n</paragraph>\n"
			+ "</table-cell>\n</table-row>\n</table>\n";
		Path fot = Fixtures.write(dir, "links.fot", Fixtures.tree("", body));
		try (PDDocument doc = Fixtures.load(Fixtures.convert(fot))) {
			// "0 0 0.8 rg" sets the blue RGB fill colour used for highlighted link text.
			assertTrue(Fixtures.content(doc.getPage(0)).contains("0 0 0.8 rg"));
			List<PDAnnotation> annotations = doc.getPage(0).getAnnotations();
			// Three annotations, in text order: the two links and the page-number reference.
			assertEquals(3, annotations.size());
			PDAnnotationLink far = (PDAnnotationLink) annotations.get(0);
			assertEquals(doc.getPage(1), ((PDPageDestination) far.getDestination()).getPage());
			PDAnnotationLink web = (PDAnnotationLink) annotations.get(1);
			assertEquals("http://example.org/", ((PDActionURI) web.getAction()).getURI());
			PDAnnotationLink pagenumber = (PDAnnotationLink) annotations.get(2);
			assertEquals(doc.getPage(1), ((PDPageDestination) pagenumber.getDestination()).getPage());
			// The first link has a positive width and ends left of the web link's start, so each
			// rectangle covers only its own text.
			assertTrue(far.getRectangle().getWidth() > 0 && far.getRectangle().getUpperRightX() < web.getRectangle().getLowerLeftX());
		}
		// The reference prints the cell anchor's page, 2.
		assertTrue(Fixtures.text(dir.resolve("links.pdf")).contains("see page 2"));
		// The flag is static and shared by every test in the JVM, so it is restored in finally.
		FormatterParameters.setLinkHighlightingFlag(false);
		try (PDDocument doc = Fixtures.load(Fixtures.convert(fot))) {
			assertFalse(Fixtures.content(doc.getPage(0)).contains("0 0 0.8 rg"));
		} finally {
			FormatterParameters.setLinkHighlightingFlag(true);
		}
	}
}

/*
 * Checks the formatter end to end inside the test JVM. Most tests build or copy a flow object
 * tree, convert it with Fixtures.convert and read the PDF back with PDFBox; one test drives
 * RawTextContentBox directly on a started PDFoutfile instead. They compare page sizes, extracted
 * text, glyph positions and raw content-stream operators. Positions come from a PDFTextStripper
 * subclass that records the x of the first glyph of each written string, keyed by the string, so a
 * string written twice keeps its last position. Content checks match exact operator text,
 * including the number format the writer emits.
 */
package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.galmelio.fot2pdf.formatter.TextState;
import com.galmelio.fot2pdf.formatter.contentboxes.AnnotationContentBox;
import com.galmelio.fot2pdf.formatter.contentboxes.RawTextContentBox;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineObjectVector;
import com.galmelio.fot2pdf.pdf.PDFoutfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertTest
{
	@TempDir
	Path dir;

	// the example becomes one page with its paragraphs, footer and Latin-1 text
	@Test
	void exampleBecomesOneJustifiedPageWithFooter() throws Exception
	{
		// The example is copied into the temporary directory because convert writes the PDF beside
		// its input, with .fot replaced by .pdf.
		Path fot = Files.copy(Paths.get("example/example.fot"), dir.resolve("example.fot"));
		try (PDDocument doc = Fixtures.load(Fixtures.convert(fot))) {
			assertEquals(1, doc.getNumberOfPages());
			PDPage page = doc.getPage(0);
			// 595 by 842 points is the A4 size, which the example's page sequence yields.
			assertEquals(595, page.getMediaBox().getWidth(), 0.01);
			assertEquals(842, page.getMediaBox().getHeight(), 0.01);
			// Collapsing every whitespace run to one space lets phrases match across line breaks.
			String text = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
			assertTrue(text.contains("A flow object tree"), text);
			assertTrue(text.contains("a visit to the Café on the corner"), text);
			assertTrue(text.contains("This is the last paragraph."), text);
			assertTrue(text.contains("Page 1"), text);
			// justified lines get word spacing
			assertTrue(Fixtures.content(page).contains(" Tw"));
		}
	}

	// justification widens a link by the spacing added to the spaces it spans
	@Test
	void justificationWidensLinkAnnotation() throws Exception
	{
		// The PDFoutfile here only supplies the Courier font; results are read from the box, not
		// from a file.
		PDFoutfile pdf = new PDFoutfile(dir.resolve("x.pdf").toString());
		pdf.start();
		TextState ts = new TextState();
		ts.setFont(pdf.getFont("Courier"));
		ts.setSize(10);
		// The link state is a copy with a link reference set, so the middle run differs from its
		// neighbours only by being a link.
		TextState link = ts.copy();
		link.setLinkRef("target");
		InlineObjectVector line = new InlineObjectVector();
		line.add("ab ", ts);
		line.add("cd ef", link);
		line.add(" gh", ts);
		// 11 Courier characters of 6pt make 66pt; the 3 spaces share the 134pt left to 200pt
		RawTextContentBox box = new RawTextContentBox(10, 'b', 200, 0, 'w', 24, 2, line);
		// calc lays the line out; the annotation for the link run is then picked from the boxes it
		// produced.
		box.calc();
		AnnotationContentBox annotation = null;
		for (Enumeration e = box.getResultContentBoxes().elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof AnnotationContentBox) annotation = (AnnotationContentBox) o;
		}
		// Each of the 3 spaces is 6 + 134/3 pt wide. The link starts after "ab ", which is 3
		// characters or 18pt, with its space widened, so x = 18 + 134/3. "cd ef" is 5 characters
		// or 30pt plus one widened space, so its width is 30 + 134/3.
		assertEquals(18 + 134.0 / 3, annotation.getRelativePositionX(), 1e-9);
		assertEquals(30 + 134.0 / 3, annotation.getWidth(), 1e-9);
	}

	// headers follow first/other and front/back pages, as openjade writes them
	@Test
	void headersFollowFirstAndFrontFlags() throws Exception
	{
		String headers = "";
		// Each row gives front, first and the header text. Both rows with first set say "First",
		// so the first page shows First whichever side it falls on.
		String[][] flags = { { "false", "false", "Even" }, { "false", "true", "First" }, { "true", "false", "Odd" }, { "true", "true", "First" } };
		for (String[] f : flags)
			headers += "<simple-page-sequence.left-header front=\"" + f[0] + "\" first=\"" + f[1] + "\">\n<text>" + f[2]
				+ "</text>\n</simple-page-sequence.left-header>\n";
		// Two page breaks make three pages: the first page, then a back (even) page, then a front
		// (odd) page.
		String body = headers + Fixtures.paragraph("", "one") + Fixtures.paragraph(" break-before=\"page\"", "two")
			+ Fixtures.paragraph(" break-before=\"page\"", "three");
		Path pdf = Fixtures.convert(Fixtures.write(dir, "hf.fot", Fixtures.tree(" top-margin=\"72pt\" header-margin=\"36pt\"", body)));
		try (PDDocument doc = Fixtures.load(pdf)) {
			assertEquals(3, doc.getNumberOfPages());
			String[] want = { "First", "Even", "Odd" };
			// The header is the first extracted line of each page; splitting on \R accepts any
			// line terminator.
			for (int i = 0; i < 3; i++) assertEquals(want[i], Fixtures.pageText(doc, i + 1).split("\\R")[0]);
		}
	}

	// tables (with and without borders), leaders, line fields, boxes, scores, sidelines and outlined text
	// (Courier: 6pt a character at 10pt)
	@Test
	void formattingParts() throws Exception
	{
		// The cell border tags are the table border tags with the element prefix changed, so cell
		// borders are off too.
		String cell = LinkTest.BORDERS.replace("table.", "table-cell.");
		// Column 1 is fixed at 100pt and both cells have their borders off, so B1 is expected at x
		// = 100.
		String body = "<table>\n" + LinkTest.BORDERS + "<table-column column-number=\"1\" width=\"100pt\"/>\n<table-row>\n"
			+ "<table-cell column-number=\"1\">\n" + cell + Fixtures.paragraph("", "A1") + "</table-cell>\n"
			+ "<table-cell column-number=\"2\">\n" + cell + Fixtures.paragraph("", "B1") + "</table-cell>\n</table-row>\n</table>\n"
			+ "<paragraph>\n<text>Chapter</text>\n<leader>\n<text>.</text>\n</leader>\n<text>12</text>\n</paragraph>\n"
			+ "<paragraph>\n<line-field field-width=\"60pt\">\n<text>1.</text>\n</line-field>\n<text>Field</text>\n</paragraph>\n"
			+ "<box box-type=\"border\">\n<paragraph>\n<text>Boxed</text>\n</paragraph>\n</box>\n"
			+ "<paragraph>\n<score type=\"after\">\n<text>underlined</text>\n</score>\n</paragraph>\n"
			+ "<sideline sideline-sep=\"5pt\">\n<paragraph>\n<text>Sidelined</text>\n</paragraph>\n</sideline>\n"
			+ "<table>\n<table-row>\n<table-cell column-number=\"1\">\n" + Fixtures.paragraph("", "Plain") + "</table-cell>\n</table-row>\n</table>\n"
			+ "<paragraph color=\"#FF0000\">\n<text>Red</text>\n<sequence font-structure=\"outline\">\n<text>Outlined</text>\n</sequence>\n</paragraph>\n";
		Path pdf = Fixtures.convert(Fixtures.write(dir, "parts.fot", Fixtures.tree(" page-width=\"300pt\"", body)));
		Map<String, Float> x = new HashMap<>();
		// The stripper writes nothing; it records where each string would start.
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions)
			{
				x.put(text, positions.get(0).getXDirAdj());
			}
		};
		try (PDDocument doc = Fixtures.load(pdf)) {
			stripper.getText(doc);
			assertEquals(100, x.get("B1"), 0.01);
			// the leader fills the line, so "12" ends at the right edge
			assertEquals(288, x.get("12"), 0.01);
			// The 60pt field holds "1.", so the text after it starts at 60.
			assertEquals(60, x.get("Field"), 0.01);
			String content = Fixtures.content(doc.getPage(0));
			// The leader shows each dot with its own Td and TJ; the number of split pieces minus
			// one counts the dots, 39 here.
			assertEquals(39, content.split("Td \\[\\(\\.\\)\\] TJ").length - 1);
			// The box border: a 300pt-wide rectangle drawn 12pt downward from its origin and
			// stroked.
			assertTrue(content.contains(" 0 0 300.0 -12.0 re S"), content);
			// "underlined" is 10 Courier characters, 60pt, so the score is a stroked 60pt line.
			assertTrue(content.contains(" 0 0 m 60.0 0 l S"), content);
			// The sideline: the coordinate system is shifted left by the 5pt sideline-sep before a
			// 1pt line with butt caps (0 J) is drawn.
			assertTrue(content.contains("q 1 0 0 1 -5. 0 cm 1.0 w 0 J 0.0 0.0 m"), content);
			// The table without columns or border settings still starts its cell at x = 0.
			assertEquals(0, x.get("Plain"), 0.01);
			// outlined glyphs are stroked in the text's colour
			assertTrue(content.contains("[(Red)] TJ 1 Tr 0.2 w 1.0 0.0 0.0 RG [(Outlined)] TJ"), content);
		}
	}
}

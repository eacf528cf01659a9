/*
 * Checks PDF output options: stream compression, booklet page order and vertical balancing. Two
 * tests set static PDFparameters switches and convert in the test JVM, restoring the defaults in
 * finally blocks so that later tests are unaffected. The balancing test instead runs the program
 * in a separate JVM with -b1. Results are read with PDFBox from stream filters, per-page text, and
 * the vertical position of the last text on page 1.
 */
package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.galmelio.fot2pdf.pdf.PDFparameters;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutputTest
{
	@TempDir
	Path dir;

	/**
	 * Returns the Filter entry of a stream dictionary as text, or "null" when it has none.
	 */
	static String filter(COSBase stream)
	{
		return String.valueOf(((COSDictionary) stream).getDictionaryObject(COSName.FILTER));
	}

	// -c0 no Flate, -c1 Flate for all but page contents, -c2 Flate for all
	@Test
	void compressionLevels() throws Exception
	{
		// An 8 by 8 GIF gives the page an image XObject, whose compression is checked apart from
		// the page content.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", dir.resolve("pic.gif").toFile());
		String body = Fixtures.paragraph("", "Compressed or not") + "<external-graphic entity-system-id=\"" + dir.resolve("pic.gif")
			+ "\" notation-system-id=\"GIF\" scale=\"max-uniform\" display=\"true\" max-width=\"20pt\"/>\n";
		Path fot = Fixtures.write(dir, "c.fot", Fixtures.tree("", body));
		// Each row holds the deflate and deflate-text flags for levels -c0, -c1 and -c2.
		boolean[][] switches = { { false, false }, { true, false }, { true, true } };
		try {
			for (int level = 0; level < 3; level++) {
				PDFparameters.setDeflate(switches[level][0]);
				PDFparameters.setDeflateText(switches[level][1]);
				// convert always writes c.pdf, so each result is moved aside before the next level
				// writes it again.
				Path pdf = Files.move(Fixtures.convert(fot), dir.resolve("c" + level + ".pdf"));
				// A "/FlateDecode" anywhere in the raw file bytes shows whether Flate was used at
				// all.
				assertEquals(level > 0, new String(Files.readAllBytes(pdf), "ISO-8859-1").contains("/FlateDecode"), "c" + level);
				try (PDDocument doc = Fixtures.load(pdf)) {
					PDPage page = doc.getPage(0);
					// The first content stream is compressed only at level 2, but the image is
					// compressed from level 1 on.
					COSBase contents = ((COSArray) page.getCOSObject().getDictionaryObject(COSName.CONTENTS)).getObject(0);
					assertEquals(level == 2, filter(contents).contains("FlateDecode"), "c" + level);
					COSName image = page.getResources().getXObjectNames().iterator().next();
					assertEquals(level > 0, filter(page.getResources().getXObject(image).getCOSObject()).contains("FlateDecode"), "c" + level);
					assertEquals("Compressed or not", new PDFTextStripper().getText(doc).trim());
				}
			}
		} finally {
			PDFparameters.setDeflate(true);
			PDFparameters.setDeflateText(true);
		}
	}

	// -B1 pads five pages to eight and sorts them for a folded booklet
	@Test
	void bookletOrder() throws Exception
	{
		// A centred page number in the footer makes each page's number its readable text.
		String body = "<simple-page-sequence.center-footer>\n<page-number/>\n</simple-page-sequence.center-footer>\n";
		for (int i = 1; i <= 5; i++) body += Fixtures.paragraph(i > 1 ? " break-before=\"page\"" : "", "Text");
		Path fot = Fixtures.write(dir, "b.fot", Fixtures.tree(" footer-margin=\"20pt\"", body));
		PDFparameters.setBookletFlag(true);
		try (PDDocument doc = Fixtures.load(Fixtures.convert(fot))) {
			String[] want = { "", "1", "2", "", "", "3", "4", "5" };
			assertEquals(8, doc.getNumberOfPages());
			// After "Text" is removed, each page shows just its number; the empty strings are the
			// padded blank pages.
			for (int i = 0; i < 8; i++) assertEquals(want[i], Fixtures.pageText(doc, i + 1).replace("Text", "").trim(), "sheet position " + i);
		} finally {
			PDFparameters.setBookletFlag(false);
		}
	}

	/** The distance from the page top of the last line of page 1. */
	static float lastLineOfFirstPage(Path pdf) throws Exception
	{
		// A one-element array lets the anonymous stripper store the value, since captured locals
		// must be effectively final. The last string written wins.
		float[] y = new float[1];
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions)
			{
				y[0] = positions.get(0).getYDirAdj();
			}
		};
		// Stopping at page 1 keeps text on later pages from overwriting the position.
		stripper.setEndPage(1);
		try (PDDocument doc = Fixtures.load(pdf)) {
			stripper.getText(doc);
		}
		return y[0];
	}

	// -b1 stretches vertical space to fill a page, or warns where it cannot
	@Test
	void balancedPages() throws Exception
	{
		String stretchy = "", rigid = "";
		for (int i = 0; i < 30; i++) {
			// The stretchy tree gives each space-before three values reaching 30pt, and the rigid
			// tree a single 6pt, so only the stretchy one has room to stretch.
			stretchy += Fixtures.paragraph(" space-before=\"6pt,6pt,30pt\"", "Paragraph " + i);
			rigid += Fixtures.paragraph(" space-before=\"6pt\"", "Paragraph " + i);
		}
		String page = " page-height=\"300pt\" top-margin=\"20pt\" bottom-margin=\"20pt\"";
		Fixtures.write(dir, "s.fot", Fixtures.tree(page, stretchy));
		Fixtures.write(dir, "r.fot", Fixtures.tree(page, rigid));
		Fixtures.run(dir, "s.fot", "-o", "plain.pdf");
		String out = Fixtures.run(dir, "s.fot", "-b1", "-o", "balanced.pdf");
		assertFalse(out.contains("could not be balanced"), out);
		// Balancing moves the last line of page 1 down by more than 1pt.
		assertTrue(lastLineOfFirstPage(dir.resolve("balanced.pdf")) > lastLineOfFirstPage(dir.resolve("plain.pdf")) + 1);
		out = Fixtures.run(dir, "r.fot", "-b1");
		assertTrue(out.contains("WARNING! Page 1 could not be balanced due to lacking stretchability!"), out);
	}
}

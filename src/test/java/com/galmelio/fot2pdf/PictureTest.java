package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PictureTest
{
	@TempDir
	Path dir;

	static String graphic(Path file, String notation)
	{
		return "<external-graphic entity-system-id=\"" + file + "\" notation-system-id=\"" + notation
			+ "\" scale=\"max-uniform\" display=\"true\" max-width=\"100pt\"/>\n";
	}

	/** A PDF file of the given objects, numbered from 1, with its cross-reference table; object 1 is the catalog. */
	static String pdfFile(String... objects)
	{
		StringBuilder s = new StringBuilder("%PDF-1.4\n");
		// Entry 0 is the free-list head with generation 65535. Each entry is exactly 20 bytes,
		// newline included.
		String xref = "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n";
		for (int i = 0; i < objects.length; i++) {
			// Everything is ASCII, so the builder's length is the byte offset of the next object.
			xref += String.format("%010d 00000 n \n", s.length());
			s.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// The cross-reference table starts right after the objects, at s.length().
		return s + xref + "trailer\n<</Size " + (objects.length + 1) + "/Root 1 0 R>>\nstartxref\n" + s.length() + "\n%%EOF\n";
	}

	// JPEG, GIF and pages of other PDFs are drawn; an unsupported format or a missing file leaves the rest
	@Test
	void picturesAreDrawnAndUnsupportedFormatIsSkipped() throws Exception
	{
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		// Gives the first row different colours, so the picture is not uniform.
		for (int x = 0; x < 40; x++) image.setRGB(x, 0, x * 0x060402);
		String[] formats = { "jpg", "gif", "png" };
		// PNG is written as well, to stand for a format that is not supported.
		for (String format : formats) ImageIO.write(image, format, dir.resolve("pic." + format).toFile());
		// A PDF produced by the converter, whose page 1 is included.
		Path sub = Fixtures.convert(Fixtures.write(dir, "sub.fot", Fixtures.tree("", Fixtures.paragraph("", "Included page"))));
		// written without white space between entries, with its fonts indirect and its colour space direct
		String stream = "/CS0 cs 0 0 1 sc BT /F1 12 Tf 10 50 Td (Compact page) Tj ET";
		Path compact = Fixtures.write(dir, "compact.pdf", pdfFile("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]/Resources<</Font 4 0 R/ColorSpace<</CS0/DeviceRGB>>>>/Contents 6 0 R>>",
			"<</F1 5 0 R>>", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream"));
		// an inline picture followed by a smaller one keeps the line as high as the first
		String inline = "<paragraph min-leading=\"0pt\">\n<text>x</text>\n" + graphic(dir.resolve("pic.jpg"), "").replace(" display=\"true\" max-width=\"100pt\"", "")
			+ graphic(dir.resolve("pic.jpg"), "").replace(" display=\"true\" max-width=\"100pt\"", " max-width=\"8pt\"") + "<text> y</text>\n</paragraph>\n";
		// The PNG and missing.jpg must be skipped without stopping the pictures and text after
		// them.
		String body = Fixtures.paragraph("", "Before") + graphic(dir.resolve("pic.jpg"), "") + graphic(dir.resolve("pic.gif"), "GIF")
			+ graphic(dir.resolve("pic.png"), "") + graphic(dir.resolve("missing.jpg"), "") + graphic(sub, "PDFPAGE:1") + graphic(compact, "PDF")
			+ Fixtures.paragraph("", "After") + inline;
		Path pdf = Fixtures.convert(Fixtures.write(dir, "doc.fot", Fixtures.tree("", body)));
		try (PDDocument doc = Fixtures.load(pdf)) {
			PDResources res = doc.getPage(0).getResources();
			int images = 0;
			for (COSName name : res.getXObjectNames()) {
				PDImageXObject xobject = (PDImageXObject) res.getXObject(name);
				assertEquals(40, xobject.getWidth());
				assertEquals(20, xobject.getHeight());
				images++;
			}
			// Only the JPEG and the GIF become image XObjects.
			assertEquals(2, images);
			// max-uniform scales 40x20 pixels to 100pt wide and 50pt high
			String content = Fixtures.content(doc.getPage(0));
			// The matrix scales to 100 by 50 and moves down by the image's 50pt height.
			assertTrue(content.contains("q 100. 0 0 50. 0 -50. cm /IM1 Do Q"));
			// the line makes room for the 10pt height of the first picture
			assertTrue(content.contains(" -13.855 Td [(x)] TJ"), content);
		}
		String text = Fixtures.text(pdf);
		assertTrue(text.contains("Before\nAfter") && text.contains("Included page") && text.contains("Compact page"), text);
	}
}

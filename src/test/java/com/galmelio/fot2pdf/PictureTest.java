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

	// job 8: JPEG, GIF and a page of another PDF are drawn; an unsupported format or a missing file leaves the rest
	@Test
	void picturesAreDrawnAndUnsupportedFormatIsSkipped() throws Exception
	{
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) image.setRGB(x, 0, x * 0x060402);
		String[] formats = { "jpg", "gif", "png" };
		for (String format : formats) ImageIO.write(image, format, dir.resolve("pic." + format).toFile());
		Path sub = Fixtures.convert(Fixtures.write(dir, "sub.fot", Fixtures.tree("", Fixtures.paragraph("", "Included page"))));
		String body = Fixtures.paragraph("", "Before") + graphic(dir.resolve("pic.jpg"), "") + graphic(dir.resolve("pic.gif"), "GIF")
			+ graphic(dir.resolve("pic.png"), "") + graphic(dir.resolve("missing.jpg"), "") + graphic(sub, "PDFPAGE:1") + Fixtures.paragraph("", "After");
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
			assertEquals(2, images);
			// max-uniform scales 40x20 pixels to 100pt wide and 50pt high
			assertTrue(Fixtures.content(doc.getPage(0)).contains("q 100. 0 0 50. 0 -50. cm /IM1 Do Q"));
		}
		String text = Fixtures.text(pdf);
		assertTrue(text.contains("Before\nAfter") && text.contains("Included page"), text);
	}
}

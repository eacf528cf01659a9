/*
 * Checks font selection, metrics and embedding by running the program in its own JVM against
 * directories of test font files. The afm helper writes metrics with easy widths and one kern
 * pair. The pfb helper writes a PFB file of two zero-filled segments with chosen lengths. Each PDF
 * is searched for font dictionaries by BaseFont name, and then its content stream and extracted
 * text are checked.
 */
package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FontTest
{
	@TempDir
	Path dir;

	/** A small AFM file: space 500 wide, A and V 1000 wide, with the kern pair A V. */
	static void afm(Path fontdir, String name) throws Exception
	{
		// At 10pt these metrics make A and V 10pt wide and a space 5pt; the pair A V is kerned by
		// -80 units.
		Fixtures.write(fontdir, name + ".afm", "StartFontMetrics 4.1\nFontName " + name
			+ "\nEncodingScheme AdobeStandardEncoding\nFontBBox 0 -200 1000 800\nAscender 700\nDescender -200\n"
			+ "StartCharMetrics 3\nC 32 ; WX 500 ; N space ; B 0 0 0 0 ;\nC 65 ; WX 1000 ; N A ; B 0 0 1000 700 ;\n"
			+ "C 86 ; WX 1000 ; N V ; B 0 0 1000 700 ;\nEndCharMetrics\nStartKernData\nStartKernPairs 1\nKPX A V -80\n"
			+ "EndKernPairs\nEndKernData\nEndFontMetrics\n");
	}

	/**
	 * Returns the page's font resource whose BaseFont equals the given name, or null if none does.
	 */
	static COSDictionary font(PDPage page, String basefont)
	{
		COSDictionary fonts = page.getResources().getCOSObject().getCOSDictionary(COSName.FONT);
		for (COSName name : fonts.keySet()) {
			COSDictionary font = fonts.getCOSDictionary(name);
			if (basefont.equals(font.getNameAsString(COSName.BASE_FONT))) return font;
		}
		return null;
	}

	// DSSSL names reach the standard fonts through the shipped fontmap.txt and -D
	@Test
	void fontsComeFromFontmapAndAfmMetrics() throws Exception
	{
		Path fonts = Files.createDirectory(dir.resolve("fonts"));
		// The shipped fontmap.txt maps the DSSSL family names; the small AFM files give each
		// mapped font known metrics under its real name.
		Files.copy(Paths.get("fontmap.txt"), fonts.resolve("fontmap.txt"));
		afm(fonts, "Times-Roman");
		afm(fonts, "Times-Bold");
		afm(fonts, "Courier");
		afm(fonts, "Times-BoldItalic");
		afm(fonts, "Helvetica-Oblique");
		// 10pt: "AAAA" is 40pt wide, so two words fit in 100pt and a third goes to the next line
		String body = Fixtures.paragraph(" font-weight=\"bold\"", "AVA") + Fixtures.paragraph("", "AAAA VVVV AAAA")
			+ Fixtures.paragraph(" font-family-name=\"nosuch\"", "none")
			+ Fixtures.paragraph(" font-weight=\"bold\" font-posture=\"italic\"", "bold italic")
			+ Fixtures.paragraph(" font-family-name=\"iso-sanserif\" font-posture=\"oblique\"", "oblique");
		Fixtures.write(dir, "doc.fot", Fixtures.tree(" page-width=\"100pt\" page-height=\"200pt\"", body));
		String out = Fixtures.run(dir, "doc.fot", "-D", "fonts");
		// nosuch with the default weight becomes "nosuch-medium", which has no mapping.
		assertTrue(out.contains("No font mapping for 'nosuch-medium' found!"), out);
		// Counting the pieces split on "WARNING!" checks that this is the only warning.
		assertEquals(1, out.split("WARNING!").length - 1, out);
		try (PDDocument doc = Fixtures.load(dir.resolve("doc.pdf"))) {
			PDPage page = doc.getPage(0);
			COSDictionary bold = font(page, "Times-Bold");
			assertNotNull(bold);
			// Times-Bold is one of the standard fonts, and its dictionary carries no Widths array.
			assertNull(bold.getDictionaryObject(COSName.WIDTHS));
			assertNotNull(font(page, "Times-Roman"));
			assertNotNull(font(page, "Courier"));
			// longer names are substituted before their beginnings
			assertNotNull(font(page, "Times-BoldItalic"));
			assertNotNull(font(page, "Helvetica-Oblique"));
			// the kern pair pulls V 80/1000 of the size towards A
			assertTrue(Fixtures.content(page).contains("[(A)80(VA)] TJ"), Fixtures.content(page));
		}
		// The break falls where the widths predict: 40 + 5 + 40 = 85pt fits, but 85 + 5 + 40 =
		// 130pt does not.
		assertTrue(Fixtures.text(dir.resolve("doc.pdf")).contains("AAAA VVVV\nAAAA"));
	}

	/** A PFB file of two segments, with the given lengths. */
	static void pfb(Path fontdir, String name, int len1, int len2) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int[] lens = { len1, len2 };
		for (int i = 0; i < 2; i++) {
			// Each segment header is the 0x80 marker, the segment type (1 then 2) and a four-byte
			// little-endian length; only the low two bytes are filled, so lengths must stay below
			// 65536.
			b.write(new byte[] { (byte) 0x80, (byte) (i + 1), (byte) lens[i], (byte) (lens[i] >> 8), 0, 0 });
			b.write(new byte[lens[i]]);
		}
		// 0x80 followed by type 3 ends the PFB file.
		b.write(new byte[] { (byte) 0x80, 3 });
		Files.write(fontdir.resolve(name + ".pfb"), b.toByteArray());
	}

	// a font other than the 14 standard ones is embedded from its .pfb, unless -e0
	@Test
	void type1FontIsEmbeddedFromPfb() throws Exception
	{
		// Without -D, this fontmap.txt and the MyFont files sit in the working directory; MyFont
		// is not a standard font.
		Fixtures.write(dir, "fontmap.txt", "myfont-medium MyFont\n");
		afm(dir, "MyFont");
		pfb(dir, "MyFont", 300, 1000);
		Fixtures.write(dir, "doc.fot", Fixtures.tree("", Fixtures.paragraph(" font-family-name=\"myfont\"", "AVA")));
		Fixtures.run(dir, "doc.fot", "-o", "e1.pdf");
		Fixtures.run(dir, "doc.fot", "-o", "e0.pdf", "-e0");
		// Deleting the PFB before the third run tests a non-standard font with no font file to
		// embed.
		Files.delete(dir.resolve("MyFont.pfb"));
		String out = Fixtures.run(dir, "doc.fot", "-o", "nopfb.pdf");
		assertTrue(out.contains("WARNING! Type1-Fontfile 'MyFont.pfb' could not be embedded!"), out);
		String[] files = { "e1.pdf", "e0.pdf", "nopfb.pdf" };
		for (String file : files) {
			try (PDDocument doc = Fixtures.load(dir.resolve(file))) {
				COSDictionary font = font(doc.getPage(0), "MyFont");
				// All three files carry a Widths array, unlike the standard font above.
				assertNotNull(font.getDictionaryObject(COSName.WIDTHS), file);
				COSDictionary descriptor = font.getCOSDictionary(COSName.FONT_DESC);
				COSStream fontfile = (COSStream) descriptor.getDictionaryObject(COSName.FONT_FILE);
				if (file.equals("e1.pdf")) {
					// Length1 and Length2 match the two segment lengths, and the stream holds
					// their 300 + 1000 = 1300 bytes without the segment headers.
					assertEquals(300, fontfile.getInt(COSName.LENGTH1));
					assertEquals(1000, fontfile.getInt(COSName.LENGTH2));
					assertEquals(1300, fontfile.createInputStream().readAllBytes().length);
				} else
					assertNull(fontfile, file);
			}
			// The text is extractable whether the font was embedded or not.
			assertTrue(Fixtures.text(dir.resolve(file)).contains("AVA"), file);
		}
	}
}

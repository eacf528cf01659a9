/*
 * Checks that the ways of reading a flow object tree give the same PDF text. The baseline is the
 * built-in reader through Fixtures.convert, run before each test; it is compared with a SAX driver
 * named by -s and with threaded reading under -m1. The tree mixes a 2000-word justified paragraph
 * spanning several pages, character references split across text elements, an anchor, rules, and
 * tags with a space before their closing bracket.
 */
package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReaderTest
{
	@TempDir
	Path dir;

	String plaintext;
	int pages;

	/** A tree of several pages; its long text outgrows a SAX parser's buffer. */
	@BeforeEach
	void convertPlain() throws Exception
	{
		StringBuilder words = new StringBuilder();
		// The words run from "w0" to "w1999"; finding the last one shows the whole long text
		// arrived.
		for (int i = 0; i < 2000; i++) words.append("w").append(i).append(' ');
		// "Café über & more" comes in four text elements with character references, so the
		// assertion below needs them joined and decoded.
		String body = Fixtures.paragraph(" quadding=\"justify\"", words.toString()) + "<a name=\"x\"/>\n<rule orientation=\"horizontal\"/>\n"
			+ "<paragraph>\n<text>Caf</text>\n<text>&#233;</text>\n<text> </text>\n<text>&#252;ber &amp; more</text>\n</paragraph>\n"
			+ "<paragraph >\n<text>Spaced tag</text>\n</paragraph>\n<rule orientation=\"horizontal\" />\n";
		Path pdf = Fixtures.convert(Fixtures.write(dir, "doc.fot", Fixtures.tree(" page-height=\"400pt\"", body)));
		plaintext = Fixtures.text(pdf);
		try (PDDocument doc = Fixtures.load(pdf)) {
			pages = doc.getNumberOfPages();
		}
		assertTrue(plaintext.contains("w1999") && plaintext.contains("Café über & more") && plaintext.contains("Spaced tag"), plaintext);
	}

	String textOf(String pdf) throws Exception
	{
		try (PDDocument doc = Fixtures.load(dir.resolve(pdf))) {
			// The page count must match as well as the text.
			assertEquals(pages, doc.getNumberOfPages());
		}
		return Fixtures.text(dir.resolve(pdf));
	}

	// a SAX driver reads the same tree; an unknown class name gives an error and no PDF
	@Test
	void saxDriverGivesTheSameText() throws Exception
	{
		assertTrue(pages > 2);
		Fixtures.run(dir, "doc.fot", "-s", "org.apache.xerces.parsers.SAXParser", "-o", "sax.pdf");
		assertEquals(plaintext, textOf("sax.pdf"));
		// An unknown parser class stops the run before any PDF is written.
		String out = Fixtures.run(dir, "doc.fot", "-s", "no.such.Parser", "-o", "none.pdf");
		assertTrue(out.contains("ERROR! SAX parser class 'no.such.Parser' not found!"), out);
		assertFalse(Files.exists(dir.resolve("none.pdf")));
		// the parser reads the encoding the file declares
		String tree = Fixtures.tree("", Fixtures.paragraph("", "Caf\u00e9")).replace("?>", " encoding=\"UTF-16\"?>");
		// The bytes really are UTF-16, as declared, so Café comes out only if the parser honours
		// the declaration.
		Files.write(dir.resolve("utf16.fot"), tree.getBytes(StandardCharsets.UTF_16));
		Fixtures.run(dir, "utf16.fot", "-s", "org.apache.xerces.parsers.SAXParser");
		assertTrue(Fixtures.text(dir.resolve("utf16.pdf")).contains("Café"));
	}

	// with -m1 reader and formatter run as threads and give the same PDF
	@Test
	void multithreadingGivesTheSameText() throws Exception
	{
		// -m1 repeats the conversion with reading and formatting threaded, first with the built-in
		// reader, then with the SAX driver.
		Fixtures.run(dir, "doc.fot", "-m1", "-o", "m.pdf");
		assertEquals(plaintext, textOf("m.pdf"));
		Fixtures.run(dir, "doc.fot", "-m1", "-s", "org.apache.xerces.parsers.SAXParser", "-o", "msax.pdf");
		assertEquals(plaintext, textOf("msax.pdf"));
	}
}

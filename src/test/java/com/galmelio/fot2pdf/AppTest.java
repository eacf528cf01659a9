package com.galmelio.fot2pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest
{
	@TempDir
	Path dir;

	/**
	 * Writes a one-paragraph tree with the text "Hello" under the given file name.
	 */
	void writeTree(String name) throws Exception
	{
		Fixtures.write(dir, name, Fixtures.tree("", Fixtures.paragraph("", "Hello")));
	}

	// -o names the output; otherwise ".fot" becomes ".pdf" and other names get ".pdf" added
	@Test
	void outputNames() throws Exception
	{
		writeTree("doc.fot");
		writeTree("doc.xml");
		Fixtures.run(dir, "doc.fot", "-o", "named.pdf");
		assertTrue(Files.exists(dir.resolve("named.pdf")));
		// With -o the default name must not be produced as well.
		assertFalse(Files.exists(dir.resolve("doc.pdf")));
		Fixtures.run(dir, "doc.fot");
		Fixtures.run(dir, "doc.xml");
		// Here doc.pdf comes from the run on doc.fot without -o.
		assertTrue(Files.exists(dir.resolve("doc.pdf")));
		assertTrue(Fixtures.text(dir.resolve("doc.xml.pdf")).contains("Hello"));
	}

	// hyphen.txt in the -D directory replaces words, phrases and strings, and marks
	// hyphenation points
	@Test
	void dictionaryReplacesText() throws Exception
	{
		Path dict = Files.createDirectory(dir.resolve("dict"));
		// The test shows what each kind matches. W leaves "catalog" alone, so it matches whole
		// words. P leaves "big applesauce" alone. A replaces "ph" inside "phone". The hyphens in
		// the replacement only mark break points.
		Fixtures.write(dict, "hyphen.txt", "; replacements\nW cat dog\nP \"big apple\" \"New York\"\nA ph f\n"
			+ "W extraordinarily extra-ordi-narily\n");
		String body = Fixtures.paragraph("", "cat catalog big apple big applesauce phone")
			+ Fixtures.paragraph("", "extraordinarily");
		Fixtures.write(dir, "doc.fot", Fixtures.tree(" page-width=\"70pt\"", body));
		Fixtures.run(dir, "doc.fot", "-D", "dict");
		String text = Fixtures.text(dir.resolve("doc.pdf"));
		// Whitespace is collapsed because the 70pt page breaks the text across lines.
		assertTrue(text.replaceAll("\\s+", " ").contains("dog catalog New York big applesauce fone"), text);
		// 15 Courier characters do not fit into 70pt; the line breaks at a hyphenation point
		try (PDDocument doc = Fixtures.load(dir.resolve("doc.pdf"))) {
			// "extraordi-" is 10 Courier characters, 60pt, which fits into 70pt.
			assertTrue(Fixtures.content(doc.getPage(0)).contains("[(extraordi-)] TJ"));
		}
	}

	// -w sets the level from which loose lines are reported; -w 0 reports none
	@Test
	void lineBreakingWarnings() throws Exception
	{
		Fixtures.write(dir, "doc.fot", Fixtures.tree(" page-width=\"200pt\"", Fixtures.paragraph(" quadding=\"justify\"",
			"Some extraordinarily unbreakable words interrupting typographical arrangements considerably.")));
		String warning = "WARNING! Opt. line-breaking algorithm found no solution with tolerance 1.0!";
		// -w 1 reports lines that need a tolerance above 1.0.
		assertTrue(Fixtures.run(dir, "doc.fot", "-w", "1").contains(warning));
		assertFalse(Fixtures.run(dir, "doc.fot", "-w", "0").contains("WARNING! Opt."));
	}

	// -d writes debug.log in the working directory; a debug.log that cannot be opened
	// gives an error, and the PDF
	@Test
	void debugLog() throws Exception
	{
		// A directory named debug.log in sub makes opening the log file fail.
		Path sub = Files.createDirectories(dir.resolve("sub/debug.log")).getParent();
		Fixtures.write(sub, "doc.fot", Fixtures.tree("", Fixtures.paragraph("", "Hello")));
		String out = Fixtures.run(sub, "doc.fot", "-d");
		// The failed log is reported, but the run still ends with exit code 0.
		assertTrue(out.contains("ERROR! Could not write debug.log!") && out.endsWith("\nexit 0"), out);
		assertTrue(Files.exists(sub.resolve("doc.pdf")));
		writeTree("doc.fot");
		Fixtures.run(dir, "doc.fot");
		// Without -d no debug.log is written.
		assertFalse(Files.exists(dir.resolve("debug.log")));
		Fixtures.run(dir, "doc.fot", "-d");
		assertTrue(Files.readString(dir.resolve("debug.log")).startsWith("Debugging started on "));
	}

	// wrong arguments print their message and the usage, and exit with 1
	@Test
	void wrongArguments() throws Exception
	{
		// Each call matches the message at the same index. The last call has switches but no input
		// file.
		String[][] calls = { {}, { "doc.fot", "-x" }, { "doc.fot", "-o" }, { "-c0", "-l1" } };
		String[] messages = { "No parameters!", "Unknown Switch: 'x'!", "Output-filename-switch -o needs parameter < file>!",
			"No Inputfile given!" };
		for (int i = 0; i < calls.length; i++) {
			String out = Fixtures.run(dir, calls[i]);
			// The message is followed by "\r\n\n" and then the usage line.
			assertTrue(out.contains(messages[i] + "\r\n\nUsage: fot2pdf <infile.fot> [switches]"), out);
			assertTrue(out.endsWith("\nexit 1"), out);
		}
		// An unreadable input file gives an error message rather than the usage text.
		assertTrue(Fixtures.run(dir, "nosuch.fot").contains("ERROR! Could not read nosuch.fot!"));
	}
}

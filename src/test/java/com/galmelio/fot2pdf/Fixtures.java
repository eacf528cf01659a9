package com.galmelio.fot2pdf;

import com.galmelio.fot2pdf.formatter.Formatter;
import com.galmelio.fot2pdf.xml.FOTfilereader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Flow object trees for the tests, the two ways of starting the program, and reading the PDFs.
 */
final class Fixtures
{
	/** A page sequence in the form openjade writes, around the given flow objects; attributes start with a space. */
	static String tree(String pageattrs, String flowobjects)
	{
		// Attributes are appended directly after the element name, so each must begin with a
		// space.
		return "<?xml version=\"1.0\"?>\n<fot>\n<simple-page-sequence" + pageattrs + ">\n"
			+ flowobjects + "\n</simple-page-sequence>\n</fot>\n";
	}

	static String paragraph(String attrs, String text)
	{
		return "<paragraph" + attrs + ">\n<text>" + text + "</text>\n</paragraph>\n";
	}

	static Path write(Path dir, String name, String content) throws IOException
	{
		// Latin-1 writes one byte per character, which matches how the tests read the output back.
		return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Reads the tree with FOTfilereader, then formats it, as app.main does without -s and -m1. */
	static Path convert(Path fot)
	{
		// The PDF goes beside the input, with ".fot" replaced by ".pdf".
		String pdf = fot.toString().replace(".fot", ".pdf");
		FOTfilereader reader = new FOTfilereader(fot.toString());
		reader.run();
		new Formatter(reader, pdf).run();
		return Paths.get(pdf);
	}

	/** Starts app in its own JVM in dir; returns what it printed, then "exit" and its exit code. */
	static String run(Path dir, String... args) throws Exception
	{
		// The same java and class path as the test JVM, so the child runs the code under test.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "com.galmelio.fot2pdf.app"));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged in, so warnings and errors appear in the returned text.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		// The leading newline lets tests check the exit code with endsWith("\nexit N").
		return out + "\nexit " + p.waitFor();
	}

	static PDDocument load(Path pdf) throws IOException
	{
		// The caller must close the document; the tests use try-with-resources.
		return Loader.loadPDF(pdf.toFile());
	}

	static String text(Path pdf) throws IOException
	{
		try (PDDocument doc = load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	/** The text of one page, counted from 1. */
	static String pageText(PDDocument doc, int page) throws IOException
	{
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(doc);
	}

	/** The decoded content streams of a page. */
	static String content(PDPage page) throws IOException
	{
		// Latin-1 maps each byte to one character, so operators and strings can be matched as
		// text.
		try (InputStream in = page.getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}

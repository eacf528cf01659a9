/*
 * Round-trips byte strings through the PDF writer's ASCII85 encoder, optionally with a flate
 * stage, and back through the matching decoders. Encoders wrap outward from the object, so pushed
 * bytes pass through flate and then ASCII85. Decoders stack in reverse, so ASCII85 is undone
 * first.
 */
package com.galmelio.fot2pdf.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamTest
{
	/**
	 * JUnit supplies a fresh temporary directory for each written PDF.
	 */
	@TempDir
	Path dir;

	/** Encodes data in a stream of a PDF, then decodes the stream as PDFincludedpdf does. */
	String roundTrip(String data, boolean flate) throws Exception
	{
		PDFoutfile pdf = new PDFoutfile(dir.resolve("s.pdf").toString());
		pdf.start();
		PDFobject o = new PDFobject(pdf);
		o.write_start();
		PDFencodestream s = new PDFascii85encodestream(o);
		if (flate) s = new PDFflateencodestream(s);
		for (int i = 0; i < data.length(); i++) s.pushbyte(data.charAt(i));
		s.end();
		o.write_end();
		pdf.end();
		// ISO-8859-1 maps each byte to one char, so string offsets match byte offsets.
		String file = new String(Files.readAllBytes(dir.resolve("s.pdf")), "ISO-8859-1");
		// The body lies after the stream keyword and its CR LF (8 characters) and before the CR
		// ahead of endstream.
		String stream = file.substring(file.indexOf("stream\r\n") + 8, file.indexOf("\rendstream"));
		PDFstreamdecoder decoder = new PDFstreamdecoder();
		if (flate) decoder = new PDFflatestreamdecoder(decoder);
		decoder = new PDFascii85streamdecoder(decoder);
		for (int i = 0; i < stream.length(); i++) decoder.pushencodedbyte(stream.charAt(i));
		decoder.end();
		return decoder.getdecodedstring();
	}

	@Test
	void ascii85AndFlateRoundTrip() throws Exception
	{
		// Begins with a full group of four zero bytes, which ASCII85 writes in a special short
		// form.
		StringBuilder data = new StringBuilder("\0\0\0\0");
		// Since 7 and 256 share no factor, (i*7)%256 reaches every byte value.
		for (int i = 0; i < 3000; i++) data.append((char) ((i * 7) % 256));
		// lengths that leave 0 to 3 bytes in the last group
		for (int cut = 0; cut < 4; cut++) {
			String d = data.substring(cut);
			assertEquals(d, roundTrip(d, false));
			assertEquals(d, roundTrip(d, true));
		}
		// Empty input must come back empty through both stages.
		assertEquals("", roundTrip("", true));
	}
}

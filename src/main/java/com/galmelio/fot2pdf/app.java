/*
 * Command-line entry point that turns a flow object tree file into a PDF. main prints a banner and
 * walks the arguments once. Switches go into the static settings of FormatterParameters,
 * PDFparameters, Debugfile and parameters, while the input name, output name, SAX driver class and
 * threading flag stay in locals. If any argument error was recorded it prints the usage text and
 * exits with status 1. Otherwise it starts debug.log, loads the replacement tables and runs a
 * reader and then a Formatter over the reader's tree, on the calling thread or as two threads, and
 * exits with status 0 after reporting the elapsed time.
 */
package com.galmelio.fot2pdf;

import com.galmelio.fot2pdf.formatter.Formatter;
import com.galmelio.fot2pdf.formatter.FormatterParameters;
import com.galmelio.fot2pdf.pdf.PDFparameters;
import com.galmelio.fot2pdf.tools.Debugfile;
import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.ReplacementTable;
import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.tools.StringTools;
import com.galmelio.fot2pdf.xml.FOTfilereader;
import com.galmelio.fot2pdf.xml.FOTsaxreader;
import com.galmelio.fot2pdf.xml.FlowObjectTree;

public class app {
	public static void main(String args[]) {

		// Nachricht ausgeben:
		String inittext = "fot2pdf V" + parameters.getProgramVersion();
		Status.println(inittext);
		Status.println(StringTools.sumstring('=', inittext.length()));

		String infname = "";
		String outfname = "";
		String saxdriver = null;
		boolean multithreaded = false;
		int i;
		// Holds only the most recently found argument problem. Parsing continues after an error,
		// so a later bad argument replaces an earlier message, and any non-empty value ends the
		// run before any file is read.
		String argerror = "";

		if (args.length != 0) {
			for (i = 0; i < args.length; i++) {
				// Empty arguments and a lone dash are caught here because the switch branch below
				// reads charAt(1), which does not exist for them.
				if (args[i].length() == 0 || args[i].equals("-")) {
					argerror = "Invalid argument: '" + args[i] + "'!";
				} else if (args[i].charAt(0) == '-') {
					// Flag switches carry their value in the third character, as in -b1 or -c0.
					// The switches -o, -s, -w and -D instead take the following argument and
					// advance i past it. For the two-valued flags only the character '1' means on,
					// so -b0, -bx and -b9 all switch the feature off.
					switch (args[i].charAt(1)) {
						case 'b':
							if (args[i].length() < 3) argerror = "Balance-Pages-Switch -b needs parameter 0 or 1!";
							else {
								FormatterParameters.setBalancePagesFlag(args[i].charAt(2) == '1');
							}
							break;
						case 'B':
							if (args[i].length() < 3) argerror = "Booklet-Switch -B needs parameter 0 or 1!";
							else {
								PDFparameters.setBookletFlag(args[i].charAt(2) == '1');
							}
							break;
						case 'c':
							if (args[i].length() < 3) argerror = "Compression-Switch -c needs parameter 0, 1 or 2!";
							else {
								// '0' disables deflate, '1' compresses all but the text contents,
								// and every other character, including '2', compresses everything.
								switch (args[i].charAt(2)) {
									case '0':
										PDFparameters.setDeflate(false);
										break;
									case '1':
										PDFparameters.setDeflate(true);
										PDFparameters.setDeflateText(false);
										break;
									default:
										PDFparameters.setDeflate(true);
										PDFparameters.setDeflateText(true);
								}
							}
							break;
						case 'd':
							Debugfile.setdebugflag(true);
							Status.println("Debugging enabled.");
							break;
						case 'e':
							if (args[i].length() < 3) argerror = "Font-Embedding-Switch -e needs parameter 0 or 1!";
							else {
								PDFparameters.setFontEmbeddingFlag(args[i].charAt(2) == '1');
							}
							break;
						case 'l':
							if (args[i].length() < 3) argerror = "Link-Highlighting-Switch -l needs parameter 0 or 1!";
							else {
								FormatterParameters.setLinkHighlightingFlag(args[i].charAt(2) == '1');
							}
							break;
						case 'm':
							if (args[i].length() < 3) argerror = "Multithreading-Switch -m needs parameter 0 or 1!";
							else {
								multithreaded = args[i].charAt(2) == '1';
							}
							break;
						case 'o':
							if (i + 1 < args.length) {
								outfname = args[i + 1];
								i++;
							} else argerror =
								"Output-filename-switch -o needs parameter < file>!";
							break;
						case 's':
							if (i + 1 < args.length) {
								saxdriver = args[i + 1];
								i++;
							} else argerror =
								"SAX-Switch -s needs class name as parameter!";
							break;
						case 'w':
							if (i + 1 < args.length) {
								FormatterParameters.setLineBreakingWarnLevel(GenericTools.readint(args[i + 1]));
								i++;
							} else argerror =
								"warning-level-switch -w needs parameter <dir>!";
							break;
						case 'D':
							if (i + 1 < args.length) {
								// setBaseDirectory appends a '/' unless the name already ends in
								// '/' or '\', so -D aux becomes aux/.
								parameters.setBaseDirectory(args[i + 1]);
								i++;
							} else argerror =
								"Directory-switch -D needs parameter <dir>!";
							break;
						default :
							argerror = "Unknown Switch: '" + args[i].charAt(1) + "'!";
							break;
					}
				} else {
					// A bare argument is the input file, and if several are given the last one is
					// read. The output name is derived only while none is set, so a name from -o
					// or from an earlier bare argument stays.
					infname = args[i];
					if (outfname.length() == 0) {
						outfname = infname;
						// The name is cut at the last ".fot" and ".pdf" is appended: book.fot
						// gives book.pdf, notes.txt gives notes.txt.pdf, and a.fotx gives a.pdf.
						int fotending = outfname.lastIndexOf(".fot");
						if (fotending > -1) {
							outfname = outfname.substring(0, fotending);
						}
						outfname += ".pdf";
					}
				}
			}
			// This check runs after the loop and overwrites any earlier error message.
			if (infname.length() == 0) {
				argerror = "No Inputfile given!";
			}
		} else {
			argerror = "No parameters!";
		}

		if (argerror.length() != 0) {
			Status.println(argerror + "\r\n");
			Status.println("Usage: fot2pdf <infile.fot> [switches]");
			Status.println("Switches (with defaults):");
			Status.println(
				"-o [filename]      Sets filename for PDF file other than <infile.pdf>");
			Status.println(
				"-D [dirname]       Sets base directory for auxiliary files");
			Status.println(
				"-s [saxdriver]     Use SAX compliant XML parser to get flow object tree");
			Status.println(
				"-l[0=default/1]    Highlight links with blue color (0=off, 1=on)");
			Status.println(
				"-e[0/1=default]    Embed fonts into PDF (0=off, 1=on)");
			Status.println(
				"-m[0=default/1]    Enables multithreading");
			Status.println(
				"-b[0=default/1]    Balance pages' height, 1=enabled");
			Status.println(
				"-B[0=default/1]    Booklet mode; sorts pages for 2up-duplex-printing");
			Status.println(
				"-c[0/1/2=default]  Sets Deflate-Compression (Acrobat 3.0 and up)");
			Status.println("                   0=none (Acrobat 2 compatible), 1=all but contents, 2=all");
			Status.println("-w [warnlevel]     Warning message threshold (optimizing line-break algorithm)");
			Status.println("                   default=4; off=0; for more detailed warnings, use 2 or 1");
			System.exit(1);
		}

		// The debug log is started only after the argument checks pass, so the usage exit never
		// reaches it.
		Debugfile.start("debug.log");

		Status.println("Input: " + infname);
		Status.println("Output: " + outfname);

		// MACRO-Tabellen lesen:
		ReplacementTable.load();

		// Datei lesen
		long starttime = System.currentTimeMillis();
		if (multithreaded) {
			// Reader and Formatter run as threads; the Formatter follows the tree while it is read.
			ThreadGroup group = new ThreadGroup("fot2pdf");
			// Both reader classes are created in the same thread group and must also be
			// FlowObjectTree instances, since the Formatter receives the reader through that cast
			// and main polls it for the root node.
			Thread fot = (saxdriver == null) ? new FOTfilereader(group, infname) : new FOTsaxreader(group, infname, saxdriver);
			Formatter pdfmaker = new Formatter(group, (FlowObjectTree) fot, outfname);
			fot.start();
			try {
				// The Formatter starts once the reader has a root node, or has ended without one.
				while (((FlowObjectTree) fot).getRootNode() == null && fot.isAlive()) fot.join(10);
				// The 10 ms join steps end as soon as getRootNode returns a node or the reader
				// thread has ended. The Formatter is started in either case, so a reader that
				// stops early does not leave main waiting forever.
				pdfmaker.start();
				// Both joins finish before main goes on, so the debug file is closed and the time
				// measured only after the Formatter thread ends. An interrupt ends the waits and
				// proceeds directly to that closing step.
				fot.join();
				pdfmaker.join();
			} catch (InterruptedException e) {
			}
		} else if (saxdriver == null) {
			FOTfilereader fot = new FOTfilereader(infname);
			// run is called directly rather than start, so reading completes on the main thread
			// before the Formatter is created over the finished tree.
			fot.run();
			Formatter pdfmaker = new Formatter(fot, outfname);
			pdfmaker.run();
		} else {
			FOTsaxreader fot = new FOTsaxreader(infname, saxdriver);
			fot.run();
			Formatter pdfmaker = new Formatter(fot, outfname);
			pdfmaker.run();
		}

		Debugfile.close();
		// starttime is reused as the elapsed milliseconds, and integer division truncates, so 2999
		// ms is reported as 2s.
		starttime = System.currentTimeMillis() - starttime;
		Status.println("\rfot2pdf done, elapsed " + starttime/1000 + "s.");
		System.exit(0);
	}
}

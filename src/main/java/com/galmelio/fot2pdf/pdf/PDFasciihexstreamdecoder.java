/*
 * Decodes hex text: characters missing from StringTools.HexTable are skipped. Each pair of
 * remaining characters gives one byte, the first character's table index times 16 plus the
 * second's, sent to the next decoder.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.StringTools;

// ================================= 'asciihex'-decoding ============================================

class PDFasciihexstreamdecoder extends PDFstreamdecoder
{
	int		lastchar=-1;

	public PDFasciihexstreamdecoder(PDFstreamdecoder o)
		{
			super(o);
		}

	public void pushencodedbyte(int what)
		{
			if (StringTools.HexTable.indexOf(what)<0)
			{
				// skip invalid chars
				return;
			}

			if (lastchar == -1)
			{
				lastchar=(char)what;
			}
			else
			{
				basedecoder.pushencodedbyte(StringTools.HexTable.indexOf(what)+16*StringTools.HexTable.indexOf(lastchar));
				lastchar=-1;
			}
		}
}

/*
 * Decodes ASCII85 text pushed one character at a time and forwards the decoded bytes to the next
 * decoder. Characters collect in groups of five. Those below '!', such as whitespace, are skipped,
 * and 'z' stands for four zero bytes. '~' ends decoding, after which all further input is ignored.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.Status;

//=============================== ascii85streamdecoder ================================

class PDFascii85streamdecoder extends PDFstreamdecoder
{
	int[] obuff;
	int subcnt=0;
	private boolean done;

	public PDFascii85streamdecoder(PDFstreamdecoder o)
		{
			super(o);
			obuff=new int[5];
			done=false;
		}

	public void pushencodedbyte(int what)
		{
			if (done)
			{
				return;
			}

			if (what == '~')
			{
				// end of filter detected
				if (subcnt != 0)
				{
					// A partial group of n characters is padded with 'u' (digit 84) and yields n-1
					// bytes, e.g. 3 characters give 2 bytes.
					int save=subcnt;
					// finish
					while (subcnt < 5)
					{
						// pad with 'u'
						obuff[subcnt++]=117;
					}
					int[] buff4=encode4(decode5(obuff));

					for (int i=0; i<save-1; i++)
					{
						// output 'save - 1' bytes
						basedecoder.pushencodedbyte(buff4[i]);
					}
					subcnt=0;
				}
				done=true;
			}
			else if (what == 'z')
			{
				if (subcnt != 0)
				{
					Status.println("\rERROR! Invalid PDF-stream");
				}

				subcnt=0;
				// expand 'z' to 5 bytes
				while (subcnt < 5)
				{
					// Five '!' digits decode to 0, which the subcnt==5 branch below turns into
					// four zero bytes.
					obuff[subcnt]='!';
					subcnt++;
				}

				subcnt=5;
			}
			else if (what >= '!')
			{
				obuff[subcnt++]=what;
			}

			if (subcnt == 5)
			{
				int[] buff4=encode4(decode5(obuff));

				for (int i=0; i<4; i++)
				{
					basedecoder.pushencodedbyte(buff4[i]);
				}
				subcnt=0;
				return;
			}
		}

	/**
	 * Reads five characters as base-85 digits, each minus 33, most significant first.
	 */
	private static long decode5(int[] test)
		{
			long x=0;

			for (int i=0; i<5; i++)
			{
				x=x + (long)(test[i]-33);

				if (i < 4)
				{
					x=x * 85;
				}
			}

			return x;
		}

	/**
	 * Splits the value into four bytes, most significant first.
	 */
	private static int[] encode4(long x)
		{
			int[] y=new int[4];

			y[0]=(int)((x / (256 * 256 * 256))&0xFF);
			y[1]=(int)((x / (256 * 256))&0xFF);
			y[2]=(int)((x / 256)&0xFF);
			y[3]=(int)((x)&0xFF);

			return y;
		}
}

/*
 * Inflates a compressed stream pushed byte by byte and forwards the output, as values 0..255, to
 * the next decoder. Input is buffered 512 bytes at a time. A DataFormatException sets error, which
 * stops further inflating. end drains what is left, releases the Inflater, reports an error if one
 * occurred and ends the next decoder.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.Status;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

// ================================= 'flate'-decoding ============================================

class PDFflatestreamdecoder extends PDFstreamdecoder
{
	private Inflater inflater;
	private byte[] buff;
	private int buffpt;
	private boolean error;

	public PDFflatestreamdecoder(PDFstreamdecoder o)
		{
			super(o);

			inflater = new Inflater();
			buff=new byte[512];
			buffpt=0;
			error=false;
		}

	private void dooutput()
		{
			int didbytes=0;

			// Repeats until inflate returns 0, which happens when it needs more input or the
			// stream has finished.
			do
			{
				byte[] obuff=new byte[512];

				try
				{
					didbytes=inflater.inflate(obuff);
				}
				catch (DataFormatException e)
				{
					error=true;
					return;
				}

				for (int i=0; i<didbytes; i++)
				{
					if (obuff[i]>=0)
					{
						basedecoder.pushencodedbyte(obuff[i]);
					}
					else
					{
						basedecoder.pushencodedbyte(256+obuff[i]);
					}
				}

			} while (didbytes > 0);
		}

	private void doflate()
		{
			inflater.setInput(buff, 0, buffpt);
			buffpt=0;

			// Stops on error or at the end of the compressed data even if buffered input remains
			// unread.
			while (!inflater.needsInput() && !error && !inflater.finished())
			{
				dooutput();
			}
		}

	public void end()
		{
			doflate();
			dooutput();

			inflater.end();
			
			if (error)
			{
				Status.println("\rERROR! Could not inflate packed datastream!");
			}
			
			basedecoder.end();
		}

	public void pushencodedbyte(int what)
		{
			buff[buffpt++]=(byte)what;

			if (buffpt == buff.length)
			{
				doflate();
			}
		}
}

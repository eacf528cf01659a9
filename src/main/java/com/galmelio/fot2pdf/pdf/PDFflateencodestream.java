/*
 * Compresses bytes with java.util.zip.Deflater at best compression and passes the output to the
 * next encode stage. Input gathers in a 512-byte buffer. end flushes that buffer, finishes the
 * deflater, drains the remaining output, releases the deflater and only then ends the rest of the
 * chain.
 */
package com.galmelio.fot2pdf.pdf;

import java.util.zip.Deflater;

//=============================== flateencodestream ================================

class PDFflateencodestream extends PDFencodestream
{
	private byte[] buff;
	private int buffpt;
	private Deflater deflater;

	public PDFflateencodestream(Object o)
	{
		super(o);

		deflater = new Deflater();
		deflater.setLevel(Deflater.BEST_COMPRESSION);

		buff=new byte[512];
		buffpt=0;
	}

	public void dooutput()
	{
		byte[] obuff=new byte[512];

		int didbytes=deflater.deflate(obuff);

		for (int i=0; i<didbytes; i++)
		{
			// Signed Java bytes are mapped to 0..255 before passing on, e.g. -1 becomes 255.
			if (obuff[i]>=0)
			{
				super.pushbyte(obuff[i]);
			}
			else
			{
				super.pushbyte(256+obuff[i]);
			}
		}
	}

	public void doflate()
	{
		deflater.setInput(buff, 0, buffpt);
		buffpt=0;

		while (!deflater.needsInput())
		{
			dooutput();
		}
	}

	public int end()
	{
		doflate();

		deflater.finish();

		while (!deflater.finished())
		{
			dooutput();
		}

		deflater.end();

		return super.end();
	}

	public void pushbyte(int what)
	{
		buff[buffpt++]=(byte)what;

		if (buffpt == buff.length)
		{
			doflate();
		}
	}
}

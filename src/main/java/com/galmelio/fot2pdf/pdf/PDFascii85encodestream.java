/*
 * ASCII85-encodes bytes into the next stage of a PDFencodestream chain, with line breaks enabled
 * for output written to a PDFobject. Bytes gather in groups of four; end flushes a partial group
 * and appends the '~>' end marker before ending the chain.
 */
package com.galmelio.fot2pdf.pdf;

//=============================== ascii85encodestream ================================

// The PDF-object/stream should be empty!

class PDFascii85encodestream extends PDFencodestream
{
	private	int[]	subarray;
	private int	subcounter;


	public PDFascii85encodestream(Object o)
	{
		super(o);

		subarray=new int[4];

		setbreak(true);
		subcounter=0;
	}

	/**
	 * Writes the highest howmany base-85 digits of val, most significant first, each offset by
	 * '!'; five digits cover a full four-byte group.
	 */
	private void push5code(long val, int howmany)
	{
		int div=85*85*85*85;

		for (int i=0; i<howmany; i++)
		{
			super.pushbyte('!' + (int)(val / div));

			val %= div;
			div /= 85;
		}
	}

	public int end()
	{
		if (subcounter > 0)
		{
			int savesubcounter=subcounter;

			while (subcounter < 4)
			{
				subarray[subcounter++]=0;
			}

			// A partial group of n bytes is zero-padded, and only n+1 digits are kept, e.g. 2
			// bytes give 3 characters.
			long val=((long)subarray[0]<<24)+
					 (subarray[1]<<16) + (subarray[2]<<8) + subarray[3];

			// save only as many chars as part of source
			push5code(val, savesubcounter+1);
		}

		super.pushbyte('~');
		super.pushbyte('>');

		return super.end();
	}

	public void pushbyte(int what)
	{
		subarray[subcounter++]=what;

		if (subcounter == 4)
		{
			long val=((long)subarray[0]<<24)+
					 (subarray[1]<<16) + (subarray[2]<<8) + subarray[3];

			// A group of four zero bytes is written as the single character 'z' instead of five
			// digits.
			if (val == 0)
			{
				super.pushbyte('z');
			}
			else
			{
				push5code(val, subcounter+1);
			}

			subcounter=0;
		}
	}
}

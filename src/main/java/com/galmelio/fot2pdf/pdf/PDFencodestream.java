package com.galmelio.fot2pdf.pdf;

//=============================== encodestream ================================

// This class is used to position PDF stream-data in the middle of an
// encoding chain (like ascii85, ascii-hex, flate, ...).

// the root-baseobject must always be a PDFobject.

// Layout:
//
// <<
// /Filters [/ASCII85decode /FlateDecode] <= as INPUT of PDFencodestream (=output of baseobject)
// /Length <x>
// >>
// <<
// /Filters [/ASCII85decode] <= as OUTPUT of PDFencodestream (=input of baseobject)
// >>
// stream ...



class PDFencodestream
{
	private Object baseobject;
	private int subcnt;
	private boolean dobreak;

	/**
	 * The stream chain ends in a PDFobject; its stream is started as soon as the stage next to it
	 * is built.
	 */
	public PDFencodestream(Object o)
	{
		baseobject=o;

		setbreak(false);
		subcnt=0;

		start();
	}

	protected void setbreak(boolean breakflag)
	{
		dobreak=breakflag;
	}

	private void start()
	{
		if (baseobject instanceof PDFobject)
		{
			((PDFobject)baseobject).startstream();
		}
	}

	/**
	 * Walks down the chain to the byte count of the underlying PDFobject.
	 */
	private int count()
	{
		if (baseobject instanceof PDFobject)
		{
			return ((PDFobject)baseobject).getstreamcount();
		}

		else
		{
			return ((PDFencodestream)baseobject).count();
		}
	}

	/**
	 * end is passed down the chain; the innermost stage closes the PDFobject stream, and its
	 * return value is used as the /Length.
	 */
	public int end()
	{
		int retval;

		if (baseobject instanceof PDFobject)
		{
			retval=((PDFobject)baseobject).closestream();
		}
		else
		{
			retval=((PDFencodestream)baseobject).end();
		}

		return retval;
	}

	public void pushbyte(int what)
	{
		if (baseobject instanceof PDFobject)
		{
			// only for first stage (baseobject is now 'PDFobject')

			((PDFobject)baseobject).pushstreamchar((char)what);

			// With line breaks on, a CRLF goes in after every 64 characters; only the stage next
			// to the PDFobject does this.
			if (dobreak)
			{
				subcnt++;

				if (subcnt == 64)
				{
					((PDFobject)baseobject).pushstreamchar('\r');
					((PDFobject)baseobject).pushstreamchar('\n');
					subcnt=0;
				}
			}
		}
		else
		{
			((PDFencodestream)baseobject).pushbyte(what);
		}
	}
}

package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.Status;

import java.io.IOException;
import java.io.RandomAccessFile;

//============================== Font-File-Object ==================================

class PDFfontfileobject extends PDFobject
{
	private boolean error;

	public boolean isOK() { return !error; }

	/**
	 * /Length is an indirect number object because the encoded length is only known after the
	 * stream ends.
	 */
	public PDFfontfileobject(PDFoutfile motherfile, String basefile)
		{
			super(motherfile);

			PDFnumobject KeyLength=new PDFnumobject(motherfile);

			SetKey("/Length",KeyLength.getRefID());

			// We have a PS-Type1-Fontfile (PFB):
			// * read the lengths of both segments
			// * write both segments into one encoded stream

			try
			{
				RandomAccessFile pfbfile=new RandomAccessFile(basefile+".pfb","r");

				// PFB segment headers are 6 bytes: a 2-byte marker, then a 4-byte little-endian
				// length.
				pfbfile.seek(2); // skip 16 bit ID

				int part1len=pfbfile.read()+
						     256*pfbfile.read()+
							 65536*pfbfile.read()+
							 16777216*pfbfile.read();

				SetKey("/Length1",Integer.toString(part1len));

				// Second block
		
				pfbfile.seek(6+part1len+2); // skip binary header

				int part2len=pfbfile.read()+
							 256*pfbfile.read()+
							 65536*pfbfile.read()+
							 16777216*pfbfile.read();

				SetKey("/Length2",Integer.toString(part2len));
				SetKey("/Length3","0");

				pfbfile.close();

				if (PDFparameters.getDeflate())
				{
					SetKey("/Filter","[/ASCII85Decode /FlateDecode]");
				}
				else
				{
					// no datacompression, only ascii85
					SetKey("/Filter","/ASCII85Decode");
				}

				write_start();

				// Flate sits outside ascii85, so data is deflated and then ascii85 encoded, which
				// matches the reversed /Filter order.
				PDFencodestream s=new PDFascii85encodestream(this);

				if (PDFparameters.getDeflate())
				{
					s=new PDFflateencodestream(s);
				}

				// 6=PFB-block-header 1

				writefiletostream(s, basefile+".pfb", 6, part1len);
				writefiletostream(s, basefile+".pfb", 6+part1len+6, part2len);

				int streamlen=s.end();

				write_end();

				KeyLength.setNum(streamlen);
				KeyLength.write();

				error=false;
			}
			catch (IOException e)
			{
				error=true;
			}

			// On an IOException nothing is embedded; the object and its length are still written
			// so that their xref entries are filled.
			if (error)
			{
				Status.println("\rWARNING! Type1-Fontfile '"+ basefile+".pfb' could not be embedded!");
				write();
				KeyLength.write();
			}

		}

}

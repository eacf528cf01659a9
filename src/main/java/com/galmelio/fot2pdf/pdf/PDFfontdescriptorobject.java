/*
 * Writes a /FontDescriptor object filled with the metrics of a LogicalFont: ascent, cap height,
 * descent, flags, bounding box, PostScript name, italic angle and stem width. When font embedding
 * is enabled in PDFparameters, the Type 1 font file is embedded as its own object first. It is
 * referenced by /FontFile only if that succeeded. The descriptor itself is written last, so every
 * key set here is included.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.LogicalFont;
import com.galmelio.fot2pdf.tools.Status;

//============================== Font-Descriptor-Object ==================================

class PDFfontdescriptorobject extends PDFobject
{
	public PDFfontdescriptorobject(PDFoutfile motherfile, LogicalFont fontobject)
		{
			super(motherfile);

			SetKey("/Type","/FontDescriptor");
			SetKey("/Ascent",Integer.toString(fontobject.GetAscent()));
			SetKey("/CapHeight",Integer.toString(fontobject.GetCapHeight()));
			SetKey("/Descent",Integer.toString(fontobject.GetDescent()));
			SetKey("/Flags",Integer.toString(fontobject.GetFlags()));
			SetKey("/FontBBox",fontobject.GetBBox());
			SetKey("/FontName","/"+fontobject.GetPostscriptFontName());
			SetKey("/ItalicAngle",Integer.toString(fontobject.GetItalicAngle()));
			SetKey("/StemV",Integer.toString(fontobject.GetStemV()));

			// embed fonts

			if (PDFparameters.getFontEmbeddingFlag())
			{
				Status.print("\rEmbedding Type1-Font "+fontobject.GetPostscriptFontName()+"...");

				PDFfontfileobject ff=new PDFfontfileobject(motherfile, fontobject.getFilename());
				if (ff.isOK()) SetKey("/FontFile",ff.getRefID());
			}

			write();
		}
}

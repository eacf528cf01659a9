/*
 * Wraps an image XObject so that each file is embedded once per output file: the constructor looks
 * up an earlier copy keyed by the filename and id 0, and otherwise builds a new object. The
 * remaining methods forward to the wrapped object.
 */
package com.galmelio.fot2pdf.pdf;

public class PDFincludedimage
{
	private PDFimageobject imageobject=null;
	public PDFimageobject getPDFobject() { return imageobject; }

	public PDFincludedimage(PDFoutfile motherfile, String filename)
	{
		PDFobject precopy=motherfile.getCopiedObject(filename,0);
		if (precopy!=null)
		{
			imageobject=(PDFimageobject)precopy;
		} else {
			imageobject=new PDFimageobject(motherfile,filename);
			// A failed load is not cached, so a later request for the same file builds and writes
			// another object.
			if (isOK()) motherfile.addCopiedObject(filename,0,imageobject);
		}
	}

	public boolean isOK() { return imageobject.isOK(); }
	public String getName() { return imageobject.getName(); }
	public int getPixelsX() { return imageobject.getPixelsX(); }
	public int getPixelsY() { return imageobject.getPixelsY(); }
	public String getPaintString(double x, double y, double size_x, double size_y)
	{ return imageobject.getPaintString(x, y, size_x, size_y); }
}

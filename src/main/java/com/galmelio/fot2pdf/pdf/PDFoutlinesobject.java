/*
 * Empty outline root with /Type /Outlines and /Count 0, created in start() and written in end().
 */
package com.galmelio.fot2pdf.pdf;

class PDFoutlinesobject extends PDFobject
{
	public PDFoutlinesobject(PDFoutfile motherfile)
	{
		super(motherfile);
		SetKey("/Type","/Outlines");
		SetKey("/Count","0");
	}
}

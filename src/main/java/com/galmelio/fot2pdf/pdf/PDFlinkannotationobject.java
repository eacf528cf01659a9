/*
 * Creates a link annotation with a zero-width border and adds it to its source page as soon as it
 * is constructed. The caller then sets its rectangle and either a page destination or a URI
 * action.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.GenericTools;

public class PDFlinkannotationobject extends PDFobject
{
	public PDFlinkannotationobject(PDFoutfile motherfile, PDFpageobject sourcepage)
	{
		super(motherfile);
	        SetKey("/Type","/Annot");
	        SetKey("/Subtype","/Link");
	        SetKey("/Border","[0 0 0]");
		SetKey("/C","[0 0 0]");
	        sourcepage.AddAnnotation(this);
	}

	public void setRectangle(double x, double y, double x2, double y2)
	{	
		// Written as [x y x2 y2], two corners of the clickable area, each rounded by round3.
		SetKey("/Rect","["+
			GenericTools.round3(x)+" "+
			GenericTools.round3(y)+" "+
			GenericTools.round3(x2)+" "+
			GenericTools.round3(y2)+
			"]");
	}

	public void setDestination(PDFpageobject page, double desty)
	{
		// A desty of 0 selects /Fit to show the whole page; any other value uses /FitH with that
		// top coordinate.
		if (desty==0) 
			SetKey("/Dest","["+page.getRefID()+" /Fit]");
		else
			SetKey("/Dest","["+page.getRefID()+" /FitH "+GenericTools.round3(desty)+"]");
	}

	public void setURI(String desturi)
	{
		// Inline action dictionary; MakePDFString escapes parentheses and backslashes in the URI.
		SetKey("/A","<< /Type /Action /S /URI /URI "+MakePDFString(desturi)+" >>");
	}

	public void write()
	{
		super.write();
	}
}

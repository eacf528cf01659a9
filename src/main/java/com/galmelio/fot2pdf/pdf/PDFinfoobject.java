/*
 * Builds the document information dictionary with fixed creator and producer strings and a
 * creation date from the local clock; author and title can be added before the output file writes
 * it.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.parameters;
import com.galmelio.fot2pdf.tools.StringTools;

import java.util.GregorianCalendar;

class PDFinfoobject extends PDFobject
{

	public PDFinfoobject(PDFoutfile motherfile)
	{
		super(motherfile);
	    // settings for the Info object
		SetKey("/Creator",MakePDFString("fot2pdf: non-commercial use only!"));
		SetKey("/Producer",MakePDFString("fot2pdf V"+parameters.getProgramVersion()+" (C) Sample Works, J. Doe"));
		GregorianCalendar RightNow=new GregorianCalendar();
		// Digits run year, month, day, hour, minute, second with 4 or 2 digits each; Calendar
		// months start at 0, so a MONTH field of 2 is written as 03.
		String RightNowString=new String(StringTools.intString(RightNow.get(RightNow.YEAR),4)+
			StringTools.intString(RightNow.get(RightNow.MONTH)+1,2)+
			StringTools.intString(RightNow.get(RightNow.DAY_OF_MONTH),2)+
			StringTools.intString(RightNow.get(RightNow.HOUR_OF_DAY),2)+
			StringTools.intString(RightNow.get(RightNow.MINUTE),2)+
			StringTools.intString(RightNow.get(RightNow.SECOND),2));
		// The D: prefix marks a PDF date string, and the whole value is wrapped as a literal
		// string.
		SetKey("/CreationDate",MakePDFString("D:"+RightNowString));
	}

	/**
	 * MakePDFString escapes parentheses and backslashes in the text.
	 */
	public void SetAuthor(String inText) { SetKey("/Author",MakePDFString(inText)); }
	public void SetTitle(String inText) { SetKey("/Title",MakePDFString(inText)); }
}

/*
 * Creates and writes a Type 1 /Font object for a LogicalFont under a resource name taken from the
 * output file's next font name. Non-symbol fonts refer to the file's shared encoding object. Fonts
 * outside the base 14 also get first and last character codes, a widths array and a font
 * descriptor object referenced by its ref ID. The LogicalFont is stored and returned by
 * LogicalFont().
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.LogicalFont;

//============================== Font-Object (basic-objects) ==================================

public class PDFfontobject extends PDFobject
{
	private	String name;
	private LogicalFont	LogicalFontref;
	
	public PDFfontobject(PDFoutfile motherfile, LogicalFont fontobject)
		{
			super(motherfile);
	
			SetKey("/Type","/Font");
			SetKey("/Subtype","/Type1");
			
			name=motherfile.GetNextFontName();
	
			SetKey("/Name",name);
			SetKey("/BaseFont","/"+fontobject.GetPostscriptFontName());
	
			// Symbol fonts get no /Encoding key.
			if (!fontobject.isSymbolfont())
			{
				SetKey("/Encoding",motherfile.GetEncodingObjectRef());
			}

			// only for non-base14-fonts
		
			if (!fontobject.isBase14())
			{
				SetKey("/FirstChar",Integer.toString(fontobject.GetFirstChar()));
				SetKey("/LastChar",Integer.toString(fontobject.GetLastChar()));
			
				SetKey("/Widths",fontobject.GetWidthsArray());

				// make fontdescriptor-object
	
				PDFfontdescriptorobject descriptor=new PDFfontdescriptorobject(motherfile, fontobject);
				// reference Fontdescriptor-Object from Fontobject
				SetKey("/FontDescriptor",descriptor.getRefID());
			}
	
			write();
	
			// save for later reference
			LogicalFontref=fontobject;
		}
		
	public String getName()
		{
			return name;
		}	
		
	public	LogicalFont LogicalFont()
		{
			return LogicalFontref;
		}
}

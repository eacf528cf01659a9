/*
 * PDF document catalog: sets /Type /Catalog, and SetPages and SetOutlines store references to the
 * page-tree and outline objects by their ref IDs.
 */
package com.galmelio.fot2pdf.pdf;

//============================== Document-Catalog-Object ==================================

class PDFcatalogobject extends PDFobject
{
	public PDFcatalogobject(PDFoutfile motherfile)
		{
			super(motherfile); // this is the catalog-object

			SetKey("/Type","/Catalog");
		}

	public void SetPages(PDFpagesobject inPages)
		{
			SetKey("/Pages",inPages.getRefID());
		}

	public void SetOutlines(PDFoutlinesobject inOutlines)
		{
			SetKey("/Outlines",inOutlines.getRefID());
		}
}

/*
 * Builds an inline object for an external graphic from a formatting-tree node. The constructor
 * picks a GIF/JPEG image or an included PDF page from the notation, or from the filename extension
 * when the notation is empty or '*'. It then narrows the size limits with max-width/max-height,
 * reads the position shifts and sets width and height from the scale attribute. getContent turns
 * that state into a GraphicsContentBox whose paint string draws the graphic at the stored shift
 * and size, with the image object or the PDF resources attached; ispdf tells which of image and
 * subpdf is in use.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

import com.galmelio.fot2pdf.formatter.DSSSL_InheritedCharacteristics;
import com.galmelio.fot2pdf.formatter.DSSSL_ParsedAttributes;
import com.galmelio.fot2pdf.formatter.contentboxes.GraphicsContentBox;
import com.galmelio.fot2pdf.pdf.PDFincludedimage;
import com.galmelio.fot2pdf.pdf.PDFincludedpdf;
import com.galmelio.fot2pdf.pdf.PDFoutfile;
import com.galmelio.fot2pdf.tools.Debugfile;
import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.xml.xmlnode;

//=============================== inlines ================================

public class InlinePicture extends InlineObject
{
	private PDFincludedimage	image;
	private PDFincludedpdf	subpdf;
	private boolean	ispdf;

	/**
	 * Offsets handed to the paint string in getContent; both stay 0 unless position-point
	 * attributes are given.
	 */
	double	shift_x=0,shift_y=0;
		

	public InlinePicture(double maxwidth, double maxheight, xmlnode o, DSSSL_InheritedCharacteristics ic, PDFoutfile pdf)
	{
		super();

		setLinkRef(ic.internal_linkdestination);

		image=null;
		ispdf=false;

		String filename=o.getAttribute("entity-system-id");
		String fileformat=o.getAttribute("notation-system-id");

		Debugfile.add("fileformat: "+fileformat);
		Debugfile.add("filename: "+filename);

		// Both attributes are required; without them only an error is printed and no graphic is
		// loaded.
		if (filename != null && fileformat != null)
		{
			if (fileformat.equals("") || fileformat.equals("*"))
			{
				// guess fileformat
				fileformat=new String(filename);
				int lastdot=fileformat.lastIndexOf(".");
				Debugfile.add("- empty fileformat, getting out of filename (lastdot="+lastdot+")");
				// lastdot>0 keeps the whole name when there is no dot or only a leading dot:
				// 'logo.jpg' gives 'jpg', but '.jpg' stays '.jpg' and then reaches the
				// unsupported-format branch.
				if (lastdot>0)
				{
					fileformat=fileformat.substring(lastdot+1);
				}
				Debugfile.add("new fileformat: "+fileformat);
			}

			if (fileformat.equalsIgnoreCase("GIF") || fileformat.equalsIgnoreCase("JPG") || fileformat.equalsIgnoreCase("JPEG"))
			{
				// picture (gif/jpg)

				image=new PDFincludedimage(pdf, filename);

				// On a failed load image is reset to null, so getContent later emits an empty
				// graphics string.
				if (!image.isOK())
				{
					Status.println("\rERROR! Needed ImageFile <"+filename+"> could not be loaded!");
					image=null;
					return;
				}
			}
			
			else if (fileformat.equalsIgnoreCase("PDF"))
			{
				// PDF-graphic
				subpdf=new PDFincludedpdf(pdf, filename);
				ispdf=true;
			}
									
			else if (fileformat.length()>=9 && fileformat.substring(0,7).equalsIgnoreCase("PDFPAGE"))
			{
				// PDF-graphic (included pdf page nr.)
				int pagenum=DSSSL_ParsedAttributes.readint(fileformat.substring(8));
				
				// The notation is 'PDFPAGE', one separator character and a page number read from
				// index 8, e.g. 'PDFPAGE:3' includes page 3; the length check of at least 9
				// ensures a character exists there.
				subpdf=new PDFincludedpdf(pdf, filename, pagenum);
				ispdf=true;
			}
			
			else
			{
				// An unsupported format leaves the picture empty, with image null and no size.
				Status.println("\rWARNING! Unsupported graphics-format ("+fileformat+") for "+filename+". Please check!");
				return;
			}
			
			double dest_x=0;
			double dest_y=0;
			String attr;

			// optional <max-width/height>

			attr=o.getAttribute("max-width");

			if (attr != null)
			{
				double checkmax=DSSSL_ParsedAttributes.readlen(attr);

				// These attributes can only shrink the limits passed in, never enlarge them.
				if (checkmax < maxwidth)
				{
					maxwidth=checkmax;
				}
			}

			attr=o.getAttribute("max-height");

			if (attr != null)
			{
				double checkmax=DSSSL_ParsedAttributes.readlen(attr);

				if (checkmax < maxheight)
				{
					maxheight=checkmax;
				}
			}
			
			// optional <position-point-x/y>
			
			attr=o.getAttribute("position-point-x");
			
			if (attr != null)
			{
				shift_x=DSSSL_ParsedAttributes.readlen(attr);
			}
			
			attr=o.getAttribute("position-point-y");
			
			if (attr != null)
			{
				// flip y shift because of PDF coord. system
				shift_y=-DSSSL_ParsedAttributes.readlen(attr);
			}
			
			// optional <scale>

			attr=o.getAttribute("scale");

			if (attr != null)
			{
				// 'max' fills the whole box and ignores the aspect ratio.
				if (attr.equals("max"))
				{
					dest_x=maxwidth;
					dest_y=maxheight;
				}
				else if (attr.equals("max-uniform"))
				{
					// Fits to the width first, keeping the aspect ratio, then refits to the height
					// if too tall; e.g. a 400x300 image in a 200x100 box gives 200x150, and since
					// 150 exceeds 100 it becomes 133.3x100.
					dest_x=maxwidth;
					
					if (!ispdf)
					{
						dest_y=dest_x*(double)image.getPixelsY()/(double)image.getPixelsX();
					}
					else
					{
						dest_y=dest_x*subpdf.getHeight()/subpdf.getWidth();
					}

					if (dest_y > maxheight)
					{
						dest_y=maxheight;

						if (!ispdf)
						{
							dest_x=dest_y*(double)image.getPixelsX()/(double)image.getPixelsY();
						}
						else
						{
							dest_x=dest_y*subpdf.getWidth()/subpdf.getHeight();
						}
					}
				}
				else
				{
					// todo: length-spec-or-htw (<absolute-length>|#size-a4)

					Status.println("\rWARNING! ExternalGraphics-scale not implemented: " + attr);
					// Returns before width and height are assigned.
					return;
				}
			}

			// Without a scale attribute dest_x and dest_y stay 0, so the picture gets zero size.
			width=dest_x;
			height=dest_y;
		}
		else
		{
			Status.println("\rERROR! Graphics need entity-system-id and notation-system-id!");
		}
	}

	/**
	 * Overrides the computed height; getContent paints with whatever value is set here.
	 */
	public void setHeight(double val)
		{
			height=val;
		}
	
	public GraphicsContentBox getContent()
		{
			GraphicsContentBox gb=new GraphicsContentBox();

			if (!ispdf)
			{
				// Image is null after a failed load or an unsupported format; the box then gets an
				// empty string and no resource.
				if (image == null)
				{
					gb.setGraphicsString("");
				}
				else
				{
					gb.setGraphicsString(image.getPaintString(shift_x, shift_y, width, height));
					gb.addResource(image.getPDFobject());
				}
			}
			else
			{
				gb.setGraphicsString(subpdf.getPaintString(shift_x, shift_y, width, height));
				gb.addResources(subpdf.getResources());
			}
			
			return gb;

		}
}

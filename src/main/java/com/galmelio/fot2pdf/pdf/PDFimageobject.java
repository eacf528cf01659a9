/*
 * Loads an image file through the AWT toolkit, waits for it, grabs its pixels as packed ARGB ints
 * and writes them as a PDF image XObject stream. A scan of the pixels picks one of three formats:
 * 1-bit grey when every pixel is opaque black or opaque white, 8-bit grey when red, green and blue
 * match, and 8-bit RGB otherwise. Pixel bytes go through an ASCII85 encoder, wrapped by a deflate
 * encoder when deflate is on. The stream length is written afterwards as a separate number object
 * that /Length refers to. On a load failure abort() writes a placeholder instead and isOK stays
 * false, while getPaintString gives the content-stream operators that draw the image.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.Status;

import java.awt.Container;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

class PDFimageobject extends PDFobject
{
	/**
	 * Set true only at the end of a successful embed; abort() leaves it false, so callers can tell
	 * that a placeholder was written.
	 */
	private boolean okflag=false;
	private String name;
	private int iw, ih; // image width, image height

	public boolean isOK() { return okflag; }

	public PDFimageobject(PDFoutfile motherfile, String filename)
	{
		super(motherfile);
		SetKey("/Type","/XObject");
		SetKey("/Subtype","/Image");
		// Resource name such as /IM1 or /IM2 from the file-wide counter, so each image object gets
		// its own name for page content to refer to in getPaintString.
		name=motherfile.GetNextXObjectName();
		SetKey("/Name",name);

  	    // generate filters list
		if (PDFparameters.getDeflate()==true)
			SetKey("/Filter","[/ASCII85Decode /FlateDecode]");
		else
			SetKey("/Filter","/ASCII85Decode");

  	// embed image

    Status.print("...embedding image...");

		// MediaTracker needs a Component, so an empty Container serves as its owner; waitForAll
		// blocks until the image has loaded or failed.
		Image image=Toolkit.getDefaultToolkit().createImage(filename);
		Container trackerContainer=new Container();
		MediaTracker tracker=new MediaTracker(trackerContainer);
		tracker.addImage(image,0);
		try
		{
			tracker.waitForAll();
		}
		catch (InterruptedException e)
		{
			Status.println("\rERROR! Java could not fetch image "+filename+"...Interrupted!");
			abort();
			return;
		}
		// getWidth and getHeight return -1 when the size is unknown, which is how a failed load is
		// detected below.
		iw=image.getWidth(null);
		ih=image.getHeight(null);
		if ((iw!=-1) && (ih!=-1))
		{
			SetKey("/Width",Integer.toString(iw));
			SetKey("/Height",Integer.toString(ih));
			// One int per pixel in row-major order at index x+y*iw, each packed as 0xAARRGGBB in
			// the default RGB model.
			int pixels[]=new int[iw*ih];
			PixelGrabber grabber=new PixelGrabber(image,0,0,iw,ih,pixels,0,iw);
			try
			{
				grabber.grabPixels();
			}
			catch (InterruptedException e)
			{
				System.err.println("\rERROR! Java was interrupted waiting for pixels!");
				abort();
				return;
			}
			// grabPixels can return normally after a failed fetch, so the ABORT bit of the status
			// is checked too.
			if ((grabber.getStatus()&ImageObserver.ABORT) !=0)
			{
				System.err.println("\rERROR! Image fetch aborted or errored!");
				abort();
				return;
			}

			// is this a bitmap?
			int x=0, y=0; int c1=0,c2=0,c3=0,x1=0;
			// Both flags start true and a pixel can only clear them; only opaque white 0xFFFFFFFF
			// and opaque black 0xFF000000 keep bitmapflag.
			boolean bitmapflag=true;
			boolean greyscaleflag=true;
			for (y=0; y<ih; y++)
			{
				for (x=0; x<iw; x++)
				{
					x1=pixels[x+y*iw];
					c1=((x1 >> 16) & 0xFF);
					c2=((x1 >> 8) & 0xFF);
					c3=(x1 & 0xFF);
					if ((c1!=c2) || (c2!=c3) || (c3!=c1)) { greyscaleflag=false; }
					if ((x1!=0xFFFFFFFF) && (x1!=0xFF000000))
						bitmapflag=false;
					// Once both flags are false no later pixel in the row can change the result,
					// so the rest of the row is skipped.
					if ((bitmapflag==false) && (greyscaleflag==false)) break;
				}
			}

			// output 1-bit bitmap, 8-bit greyscale or 8-bit rgb:
			if ((bitmapflag==true) || (greyscaleflag==true))
			{
				// A pure black-and-white image also passes the grey test, so bitmapflag decides
				// between 1 and 8 bits.
				SetKey("/ColorSpace","/DeviceGray");
				if (bitmapflag==true) { SetKey("/BitsPerComponent","1"); }
				else { SetKey("/BitsPerComponent","8"); }
			} else {
				SetKey("/ColorSpace","/DeviceRGB");
				SetKey("/BitsPerComponent","8");
			}

			// push the Length-Object & write Length: Object
			PDFnumobject lengthObject=new PDFnumobject(motherfile);
			// The length is not known until encoding ends, so /Length points to an indirect object
			// that is written after this one.
			SetKey("/Length",lengthObject.getRefID());
			write_start();
			// Pushed bytes pass through the deflate wrapper, when present, and then the ASCII85
			// encoder that writes into this object, which matches the decode order given in
			// /Filter.
			PDFencodestream stream=new PDFascii85encodestream(this);
			if (PDFparameters.getDeflate()==true)
				stream=new PDFflateencodestream(stream);
			if (bitmapflag==true)
			{
				for (y=0; y<ih; y++)
				{
					// Each row is packed into bytes with the most significant bit first and 1 for
					// white (pixel value -1), and every row starts on a new byte.
					int sum=0;
					int sumpos=8;
					for (x=0; x<iw; x++)
					{
						sum=sum<<1;
						if (pixels[y*iw+x]==-1) sum++; // put the bit if white
						sumpos--;
						if (sumpos==0)
						{
							stream.pushbyte(sum);
							sum=0;
							sumpos=8;
						}
					}
					// Example: a 10-pixel row fills one byte, then leaves 2 bits with sumpos 6, so
					// sum<<6 pads the last byte with zero bits.
					if (sumpos<8) { stream.pushbyte(sum<<sumpos); }
				}
			} else {
				for (y=0; y<ih; y++)
				{
					for (x=0; x<iw; x++)
					{
						// Grey images write only the blue byte, since all three channels are
						// equal; RGB writes three bytes per pixel in red, green, blue order.
						x1=pixels[y*iw+x];
						// red
						if (greyscaleflag==false)
						{
							stream.pushbyte((x1 >> 16) & 0xFF);
							// green
							stream.pushbyte((x1 >> 8) & 0xFF);
						}
						// blue
						stream.pushbyte(x1 & 0xFF);
					}
				}
			}
			// The value returned by end() becomes the /Length number.
			int streamlen=stream.end();
	 		write_end();
			image.flush();
			// now we can write the /Length object, since we've found out the correct length:
			lengthObject.setNum(streamlen);
			// Written after this object's endobj, so the length object follows the image in the
			// file and gets its xref entry then.
			lengthObject.write();
			okflag=true;
		} else {
		    Status.println("\rERROR! Java could not fetch image "+filename+"!");
			abort();
		}
	}

	/**
	 * Writes a 1x1 1-bit image of one zero byte. /Filter is reset because no deflate stream is
	 * used. Its /Length is filled in after the stream, as for a loaded image. okflag stays false.
	 */
	void abort()
	{
    		// Setting the size to 1 makes getPixelsX and getPixelsY report the placeholder's
    		// dimensions.
    		iw=1; ih=1;
 		SetKey("/ColorSpace","/DeviceGray");
		SetKey("/Width","1");
		SetKey("/Height","1");
		SetKey("/BitsPerComponent","1");
		SetKey("/Filter","/ASCII85Decode");
		PDFnumobject lengthObject=new PDFnumobject(mother);
		SetKey("/Length",lengthObject.getRefID());
		write_start();
		PDFencodestream _stream=new PDFascii85encodestream(this);
		_stream.pushbyte(0);
		lengthObject.setNum(_stream.end());
		write_end();
		lengthObject.write();
	}

	public String getName() { return name; }
	public int getPixelsX() { return iw; }
	public int getPixelsY() { return ih; }

	/**
	 * The cm matrix scales the unit image square to size_x by size_y and puts its lower-left
	 * corner at (x, y-size_y), so y is the top edge; x=10, y=100, size_y=20 translates to 10 80.
	 */
	public String getPaintString(double x, double y, double size_x, double size_y)
	{
		// generates the string to paint this image at given coordinates
		return new String("q "+
		GenericTools.round6string(size_x)+" 0 0 "+GenericTools.round6string(size_y)+" "+
			GenericTools.round6string(x)+" "+
			GenericTools.round6string(y-size_y)+
			" cm "+getName()+" Do Q");
	}

}

/*
 * Owns the output file and the bookkeeping that ties objects together: object numbers, resource
 * name counters for each kind, byte offsets for the cross-reference table, and caches for fonts
 * and copied objects. start() opens the file, writes the header and creates the catalog, pages,
 * outlines and info objects. Objects then write themselves through write and writeln, which count
 * every byte so that addxref can record offsets. end() writes the held structural objects, the
 * xref table and the trailer, then closes the file. start() must run before any object is created,
 * because GetNextObjectID adds to the list that start() creates.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.Encoding;
import com.galmelio.fot2pdf.tools.LogicalFont;
import com.galmelio.fot2pdf.tools.Status;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class PDFoutfile
{
	private int ObjectCounter, PropertiesCounter, PatternCounter, ColorSpaceCounter,
		ExtGStateCounter, XObjectCounter, FontCounter;
	private Hashtable FontList;
	private long FilePosCounter; // position in file that is written
	private Vector xreflist; // vector that holds all xref entries
	private long XRefFilePos;
	// special objects:
	private PDFobject EncodingObject;
	private Hashtable CopiedObjects;

	private BufferedOutputStream out;
	private IOException writeerror; // the first write error, reported by end()
	private String name;

	private PDFcatalogobject catalog;
	private PDFpagesobject pages;
	private PDFoutlinesobject outlines;
	private PDFinfoobject info;

	public PDFoutfile(String _name)
	{
		name=_name;
		// Object numbers start at 1 because entry 0 of the xref table is the free entry added in
		// start().
		ObjectCounter=1;
		PropertiesCounter=1;
	    PatternCounter=1;
		ColorSpaceCounter=1;
		ExtGStateCounter=1;
		XObjectCounter=1;
		FontCounter=1;
	    EncodingObject=null;
	}

	public String GetEncodingObjectRef()
	{
		if (EncodingObject==null)
		{
			EncodingObject=new PDFobject(this);
			EncodingObject.SetKey("/Type","/Encoding");
			EncodingObject.SetKey("/Differences",Encoding.getMacRomanDifferences());
			EncodingObject.write();
		}
		return EncodingObject.getRefID();
	} 

	/**
	 * Adds an empty entry, so list position n belongs to object n until addxref replaces it with
	 * the object's offset.
	 */
	public int GetNextObjectID() { xreflist.addElement(""); return ObjectCounter++; }
	public String GetNextFontName() { return new String("/F"+Integer.toString(FontCounter++)); }
	public String GetNextXObjectName() { return new String("/IM"+Integer.toString(XObjectCounter++)); }
	public String GetNextExtGStateName() { return new String("/GS"+Integer.toString(ExtGStateCounter++)); }
	public String GetNextColorSpaceName() { return new String("/CS"+Integer.toString(ColorSpaceCounter++)); }
	public String GetNextPatternName() { return new String("/PT"+Integer.toString(PatternCounter++)); }
	public String GetNextPropertiesName() { return new String("/PROP"+Integer.toString(PropertiesCounter++)); }

	public PDFfontobject getFont(String FontName)
	// if font is not already defined, writes font-definition and returns font-reference
	{
		// Fonts are cached by name, so each font object is created once per file.
		if (FontList.get(FontName)!=null)
			return (PDFfontobject)FontList.get(FontName);
		PDFfontobject newfont=new PDFfontobject(this,new LogicalFont(FontName));
		FontList.put(FontName,newfont);
		return newfont;
	}

	public PDFfontobject getFont(String FontName, String w, String p, String s, String pw)
	// resolves the base font name from the style attributes, then looks up that font
	{
		return getFont(LogicalFont.getBaseName(FontName,w,p,s,pw));
	}

	public void addCopiedObject(String filename, int oldobjectid, PDFobject ref)
	{
		// The key is the old object id, "#", and the file name, for example "0#pic.png" for an
		// image read from pic.png.
		CopiedObjects.put(new String(Integer.toString(oldobjectid)+"#"+filename),ref); 
	}

	public PDFobject getCopiedObject(String filename, int oldobjectid)
	{ String checkstring=new String(Integer.toString(oldobjectid)+"#"+filename);
	  if (CopiedObjects.get(checkstring)!=null) return (PDFobject)(CopiedObjects.get(checkstring));
	  return null;
	}

	public boolean start()
	{
		// true: ok. false: error
		try
		{
			out=new BufferedOutputStream(new FileOutputStream(name));
		} catch (IOException e) { return false; } 
		FilePosCounter=0;
		xreflist=new Vector();
		// Entry 0 is the free entry with generation 65535.
		xreflist.insertElementAt("0000000000 65535 f",0);
		// FlateDecode needs a PDF 1.2 header, so 1.1 is written only when deflate is off.
		if (PDFparameters.getDeflate()==true)
			WriteComment("PDF-1.2");
		else
			WriteComment("PDF-1.1");
		// write(String) passes each char to write(int), so each of these four chars becomes a
		// single byte.
		WriteComment("\u00e2\u00e3\u00cf\u00d3");
		// These four objects take the next object numbers now but are written only in end().
		catalog=new PDFcatalogobject(this);
		pages=new PDFpagesobject(this);
		outlines=new PDFoutlinesobject(this);
		info=new PDFinfoobject(this);
		FontList=new Hashtable();
		CopiedObjects=new Hashtable();
		return true;
	}

	public void AddPage(PDFpageobject inNewPage)
	{ pages.AddKid(inNewPage); }

	public void write(int _what)
	{
		// A write error is kept for end() to report; the offset still advances by one byte.
		try { out.write(_what); } catch (IOException e) { if (writeerror==null) writeerror=e; }
		FilePosCounter+=1;
	}

	public void write(String _what)
	{
		// Each char goes through write(int), which keeps its low 8 bits, so the offset grows by
		// one per char.
		for (int i=0; i<_what.length(); i++) write(_what.charAt(i));
	}

	public void writeln(String _what)
	{ write(_what+"\r\n"); }

	public void write(byte[] buff)
	{ write(buff,0,buff.length); }

	public void write(byte[] buff, int off, int len)
	{ try { out.write(buff,off,len); } catch (IOException e) {}
	  // The offset advances by len, matching the byte count handed to the stream.
	  FilePosCounter+=len; }

	public void WriteComment(String _comment)
	{ writeln("%"+_comment); }

	public void addxref(PDFobject inObj)
	{
		// Offsets are zero-padded to 10 digits, so an offset of 1234 gives "0000001234 00000 n".
		String outstring=Long.toString(FilePosCounter);
		while (outstring.length()<10) outstring="0"+outstring;
		xreflist.setElementAt(outstring+" 00000 n",inObj.GetID());
	}

	private void WriteCrossReferenceTable()
	{
		// Remembered for the startxref line of the trailer.
		XRefFilePos=FilePosCounter;
		writeln("xref");
		// A single subsection starting at object 0 that covers every entry.
		writeln("0 "+Integer.toString(xreflist.size()));
		for (int i=0; i<xreflist.size(); i++)
		{
			writeln((String)xreflist.elementAt(i));
				// An empty entry means that an object got an id but was never written.
				if (((String)xreflist.elementAt(i)).equals("")) Status.println("\rERROR (internal)! Empty PDF-Object at Crossref found!");
		}
	}

	private void WriteTrailer()
	{
		writeln("trailer");
		writeln("<<");
		writeln("/Size "+Integer.toString(xreflist.size()));
		// root element-reference:
		writeln("/Root "+catalog.getRefID());
		writeln("/Info "+info.getRefID());
		writeln(">>");
		writeln("startxref");
		writeln(Long.toString(XRefFilePos));
		writeln("%%EOF");
	}

	public void end()
	{
		// writes the remaining objects, the accumulated xref table, then the trailer.
		// no (further) entry in xref list will be made after this has taken place.
		pages.write();
		outlines.write();
		info.write();
		// SetPages and SetOutlines must run before catalog.write so that their references appear
		// in the catalog dictionary.
		catalog.SetPages(pages);
		catalog.SetOutlines(outlines);
		catalog.write();
		WriteCrossReferenceTable();
		WriteTrailer();
		// The file is closed even after an earlier write error, and the first error seen is
		// reported.
		try { out.close(); } catch (IOException e) { if (writeerror==null) writeerror=e; }
		if (writeerror!=null) Status.println("\rERROR! Could not write \""+name+"\": "+writeerror.getMessage());
	}

}

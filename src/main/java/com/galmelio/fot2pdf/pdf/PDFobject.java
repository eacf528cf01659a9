/*
 * Base for every PDF indirect object: it takes the next object number from the output file, keeps
 * a table from dictionary keys to value strings, and writes itself as "n 0 obj", the dictionary
 * and "endobj". Subclasses set keys, call write_start, optionally emit a stream body, then call
 * write_end. It also buffers stream bytes through a 1000-byte array and copies file contents into
 * an encoding stream.
 */
package com.galmelio.fot2pdf.pdf;

import com.galmelio.fot2pdf.tools.Status;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 This class is used as a "virtual class", it handles a linear Hashtable for key/obj-pairs
*/

class PDFobject
{

	protected PDFoutfile mother;
	/**
	 * streamcount counts bytes already flushed and streamsubcount counts bytes waiting in
	 * streambuff; both are meaningful only between startstream and closestream.
	 */
	private int streamcount, streamsubcount;
	private byte[] streambuff;
	private int ObjectID; // unique object ID
	/**
	 * Values are stored as ready PDF syntax such as "/XObject" or "[0 0 0]"; a later SetKey on the
	 * same key replaces the value.
	 */
	private Hashtable data; // Key/Value Pairs

	public PDFobject(PDFoutfile motherfile)
	{
		ObjectID=motherfile.GetNextObjectID();
		data=new Hashtable();
		mother=motherfile;
	}

	public int GetID() { return ObjectID; }
	/**
	 * Reference form "n 0 R", for example "5 0 R" for object 5, with generation 0.
	 */
	public String getRefID() { return new String(Integer.toString(ObjectID)+" 0 R"); }
	public void SetKey(String inKey, String inData) { data.put(inKey,inData); }
	public String GetDataByKey(String inKey) { return (String)data.get(inKey); }

	protected void write_start()
	{
		// write beginning of pdf-object
		mother.addxref(this);
		// addxref runs before anything is written, so it records the file offset of this "obj"
		// line.
		mother.writeln(Integer.toString(GetID())+" 0 obj");
		if (!data.isEmpty())
		{
		      mother.writeln("<<");
		      // write /Type - Keys first
		      if (data.containsKey("/Type"))
		      {
			     // /Type, /Subtype and /BaseEncoding are written first and then removed from the
			     // table, so the loop below does not repeat them and a second write_start would
			     // omit them.
			     mother.writeln("/Type "+GetDataByKey("/Type"));
		             data.remove("/Type");
	             }
		      if (data.containsKey("/Subtype"))
		      {
			     mother.writeln("/Subtype "+GetDataByKey("/Subtype"));
		             data.remove("/Subtype");
	             }
		      if (data.containsKey("/BaseEncoding"))
		      {
			     mother.writeln("/BaseEncoding "+GetDataByKey("/BaseEncoding"));
		             data.remove("/BaseEncoding");
	             }
			// now write the rest of the Keys
		      Enumeration e_keys=data.keys();
		      // Keys and values come from two enumerations over the same table and are paired by
		      // position; the order of these remaining keys is not otherwise fixed.
		      Enumeration e_data=data.elements();
		      while (e_keys.hasMoreElements())
			 mother.writeln(((String)e_keys.nextElement())
		         	    +" "+((String)e_data.nextElement()));
		      // close the dictionary
		      mother.writeln(">>");
		}
	}

	protected void write_end()
	{
		mother.writeln("endobj");
	}

	public void write() // empty object
	{
		write_start();
		write_end();
	}

	public void startstream()
	{
		mother.writeln("stream");
		streamcount=0;
		// Each stream gets a fresh buffer that is flushed to the file whenever it fills.
		streambuff=new byte[1000];
		streamsubcount=0;
	}

	public int getstreamcount()
	{
		return streamcount;
	}

	private void flushstream()
	{
		mother.write(streambuff,0,streamsubcount);
		streamcount+=streamsubcount;
		streamsubcount=0;
	}

	public void pushstreamchar(char x) // push a single char into the stream
	{
		// The cast keeps only the low 8 bits of the char.
		streambuff[streamsubcount++]=(byte)x;
		if (streamsubcount==streambuff.length) flushstream();
	}

	public int closestream()
	{
		flushstream();
		// The leading carriage return ends the last data line before endstream.
		mother.writeln("\rendstream");
		streambuff=null;
		return streamcount+1;
	}

	public void writefiletostream(PDFencodestream s, String filename, int startoffset, int len)
	{
		try {
			RandomAccessFile f=new RandomAccessFile(filename,"r");
			// len -1 means: the whole file length
			if (len==-1) len=(int)f.length();
			f.seek(startoffset);
			int i=0; int toread; int didread;
			byte[] buff=new byte[1000];
			while (i<len)
			{
				toread=len-i;
				if (toread>buff.length) toread=buff.length;
				didread=f.read(buff,0,toread);
				if (didread<0) break; // end of file reached early
				i+=didread;
				int j;
				for (j=0; j<didread; j++) 
				{
					// Java bytes are signed, so 256 is added to negative values to give 0..255;
					// for example -1 becomes 255.
					if (buff[j]>=0) s.pushbyte(buff[j]); 
						else s.pushbyte(256+buff[j]);
				}
			}
			f.close();
		} catch (IOException e) {
			// Errors are reported but not rethrown, and any bytes pushed before the failure stay
			// in the stream.
			Status.println("\rERROR! Could not read from file "+filename+
					", reason: "+e);
		}
	}

	public void writefiletostream(PDFencodestream s, String filename)
	{ writefiletostream(s,filename,0,-1); }

	public static String MakePDFString(String inText)
	// to be employed wherever you need a (...) string in PDF; parentheses and backslashes get escaped by \
	{ String x="(";
	  // Example: the text a(b)\c becomes (a\(b\)\\c).
	  for (int i=0; i<inText.length(); i++)
	  {
			switch (inText.charAt(i))
			{
				case '(':     x+="\\("; break;
				case ')':     x+="\\)"; break;
				case '\\':    x+="\\\\"; break;
				default: x+=inText.charAt(i);
			}
	  }
	  x=x+")"; 
	  return x;
	}
}

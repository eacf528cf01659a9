/*
 * Indirect object holding a single integer, used where a value such as a stream length is known
 * only after the object that refers to it has been written.
 */
package com.galmelio.fot2pdf.pdf;

class PDFnumobject extends PDFobject
{
	private int num;

	public PDFnumobject(PDFoutfile motherfile)
	{
		super(motherfile);
		setNum(0);
	}

	public PDFnumobject(PDFoutfile motherfile, int whatnum)
	{
		super(motherfile);
		setNum(whatnum);
	}

	public void setNum(int what) { num=what; }
	public int getNum() { return num; }
	
	public void write()
	{ write_start();
	  mother.writeln(Integer.toString(num));
	  write_end();
	}

}

/*
 * Groups six public lists for the running header and footer slots, left, center and right at top
 * and bottom; each starts empty and callers fill and read the lists directly.
 */
package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.tools.LinkedList;

/**
  * Represents the running headers and footers
  */

public class PageHeadersAndFooters {

	public  LinkedList  left_header=new LinkedList();
	public  LinkedList  center_header=new LinkedList();
	public  LinkedList  right_header=new LinkedList();
	public  LinkedList  left_footer=new LinkedList();
	public  LinkedList  center_footer=new LinkedList();
	public  LinkedList  right_footer=new LinkedList();

}

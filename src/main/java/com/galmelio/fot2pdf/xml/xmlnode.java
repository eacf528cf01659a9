/*
 * Holds one node of a parsed tag tree: parse reads the tag name and attributes from a start-tag
 * string, and children or text are appended through addContent. A reader can iterate the contents
 * while another thread still fills them, because hasNext waits on the node's monitor until
 * addContent adds an element or finish marks the node complete. Readers therefore keep waiting
 * until finish is called.
 */
package com.galmelio.fot2pdf.xml;

import java.util.Hashtable;
import java.util.Vector;

public class xmlnode {

	private String name;

	private xmlnode father;

	private Hashtable attribute;

	private Vector contents;

	/**
	 * Counts addContent calls; count returns it.
	 */
	private int contentcount;

	/**
	 * Index of the next element that nextElement will return.
	 */
	private int pos;

	private int nodecount;

	private boolean complete;

	/* Konstruktoren */

	public xmlnode(xmlnode inFather) {
		father = inFather;
		attribute = new Hashtable();
		contents = new Vector();
		contentcount = 0;
	}

	public xmlnode(String parsestring, xmlnode inFather) {
		this(inFather);
		parse(parsestring);
	}

	public void clear() {
		// Drops both collections, so later attribute or content calls meet null fields.
		contents = null;
		attribute = null;
	}

	/* get/set Methoden */

	public int getNodeCount() {
		return nodecount;
	}

	public void setNodeCount(int newcnt) {
		nodecount = newcnt;
	}

	/* Tagname und Attribute aus dem Start-Tag lesen */
	public void parse(String s) {
		int i, j, k, l;
		// Index 1 skips the opening '<'. For "<a x=\"1\">" the name ends at the space (j=2),
		// giving "a"; the loop then reads x="1" and stops at '>'.
		i = 1;
		j = s.indexOf(' ', i);
		l = s.indexOf('/', i);
		if (l > 0 && (l < j || j < 0)) {
			j = l;
		}
		if (j < 0) {
			j = s.length() - 1;
		}
		setName(s.substring(i, j));
		i = j;
		while (s.charAt(i) != '>' && s.charAt(i) != '/' && s.charAt(i) != '?') {
			i++;
			// a space before the end of the tag, or between attributes, holds no attribute
			if (" >/?".indexOf(s.charAt(i)) >= 0) continue;
			j = s.indexOf('=', i);
			if (s.charAt(j + 1) == '"') {
				k = s.indexOf('"', j + 2);
				setAttribute(s.substring(i, j), s.substring(j + 2, k));
				i = k + 1;
			} else {
				// An unquoted value ends at the next space, or otherwise before the final
				// character.
				k = s.indexOf(' ', j + 2);
				if (k == -1) {
					k = s.length() - 1;
				}
				setAttribute(s.substring(i, j), s.substring(j + 1, k));
				i = k;
			}
		}
	}

	public String getAttribute(String aName) {
		return (String) attribute.get(aName);
	}

	public boolean hasAttribute(String aName) {
		return attribute.containsKey(aName);
	}

	public void setAttribute(String aName, String aValue) {
		attribute.put(aName, aValue);
	}

	public void setName(String aName) {
		name = aName;
	}

	public String getName() {
		return name;
	}

	public xmlnode getFather() {
		return father;
	}

	public synchronized void addContent(Object inContent) {
		contents.addElement(inContent);
		contentcount++;
		// Wakes a reader blocked in hasNext.
		notify();
	}

	public synchronized void finish() {
		contents.trimToSize();
		complete = true;
		notify();
	}

	public boolean isComplete() {
		return complete;
	}

	/* Iterator */
	public int count() {
		return contentcount;
	}

	public void reset() {
		pos = 0;
	}

	/* wartet, bis ein weiteres Element da ist oder der Knoten fertig ist */
	public synchronized boolean hasNext() {
		// pos+1 > size means no unread element yet.
		while (!complete && pos + 1 > contents.size()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return (pos + 1 <= contents.size());
	}

	public synchronized Object nextElement() {
		if (hasNext()) {
			return contents.elementAt(pos++);
		}
		return null;
	}

	public synchronized Object peekElement() {
		if (hasNext()) {
			return contents.elementAt(pos);
		}
		return null;
	}
}

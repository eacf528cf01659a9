/*
 * Holds a fixed-size inline object whose width and height are given by the caller, not measured
 * from its list of content boxes.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

import com.galmelio.fot2pdf.formatter.contentboxes.AnyContentBox;
import com.galmelio.fot2pdf.tools.LinkedList;

public class InlineGroup extends InlineObject
{
   private LinkedList content;

   public InlineGroup(double w, double h, LinkedList newcontent)
   {
      width = w;
      height = h;
      // Stores the caller's list itself, so later changes to that list show up in the group.
      setGroupContent(newcontent);
   }
   public InlineGroup(double w, double h)
   {
      width = w;
      height = h;
      content = new LinkedList();
   }
   public void addContent(AnyContentBox box) { content.append(box); }

   public LinkedList getGroupContent() { return content; }

   public void setGroupContent(LinkedList newcontent) { content = newcontent; }
 
} // class InlineGroup

/*
 * Keeps display boxes in a list that append fills at one end, while push and pop both reset the
 * list's cursor and then insert or remove there, so those two act as a stack.
 */
package com.galmelio.fot2pdf.formatter.displayboxes;

import com.galmelio.fot2pdf.tools.LinkedList;

import java.util.Enumeration;

// Actually a LIFO stack using underlying LinkedList.

public class DisplayBoxList
{
   private LinkedList data = new LinkedList();

   public DisplayBoxList() {}

   public void append(DisplayBox o) { data.append(o); }

   public void append(DisplayBoxList l)
   {
      for (Enumeration e=l.elements(); e.hasMoreElements();)
         append((DisplayBox) e.nextElement());
   }

   public DisplayBox remove()
   {
      data.reset();
      return (DisplayBox) data.remove();
   }
   public DisplayBox pop() { return remove(); }

   public void push(DisplayBox o) { data.reset(); data.insert(o); }

   public int size() { return data.size(); }

   public Enumeration elements() { return data.elements(); }

   public void reverse()
   {
      LinkedList newdata = new LinkedList();
      // Each popped box is inserted at the reset position of the new list, so the order is
      // reversed and the old list ends up empty.
      while (size() > 0) { newdata.reset(); newdata.insert(pop()); }
      data = newdata;
   }

} // class DisplayBoxList

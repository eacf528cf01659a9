/*
 * Represents a laid-out box with a size, a legal-page-end flag, keep-with flags, an absolute page
 * position and an ordered list of content boxes, and reports its height through getHeight with a
 * position constant so that subclasses can vary it.
 */
package com.galmelio.fot2pdf.formatter.displayboxes;

import com.galmelio.fot2pdf.formatter.attachmentmarkers.SidelineMarker;
import com.galmelio.fot2pdf.formatter.contentboxes.AnyContentBox;
import com.galmelio.fot2pdf.tools.LinkedList;

public class DisplayBox
{
   /**
    * Position codes passed to getHeight(int); a subclass may return a different height for each.
    */
   public static final int TopBox = 0;
   public static final int MiddleBox = 1;
   public static final int BottomBox = 2;

   protected SidelineMarker sidelinemarker;
   protected double width, height;
   private boolean legalendflag, keepwithnextflag, keepwithpreviousflag;
   private int pos_page;
   private double pos_x, pos_y;
   private LinkedList content;

   public DisplayBox(double w, double h, boolean f)
   {
      width = w;
      height = h;
      legalendflag = f;
      content = new LinkedList();
      sidelinemarker = null;
   }

   public void setSidelineMarker(SidelineMarker o) { sidelinemarker = o; }
   public SidelineMarker getSidelineMarker() { return sidelinemarker; }

   public void setWidth(double w) { width = w; }
   public double getWidth() { return width; }

   public void setHeight(double h) { height = h; }
   /**
    * Returns the stored height whatever type is given; GlueDisplayBox overrides this.
    */
   public double getHeight(int type) { return height; }
	
   public void setLegalPageEnd(boolean flag) { legalendflag = flag; }
   public boolean isLegalPageEnd() { return legalendflag; }

   public void setKeepWithPrevious(boolean flag) { keepwithpreviousflag = flag; }
   public boolean hasKeepWithPrevious() { return keepwithpreviousflag; }

   public void setKeepWithNextApplied(boolean flag) { keepwithnextflag = flag; }
   public boolean hasKeepWithNextApplied() { return keepwithnextflag; }

   public void setAbsolutePosition(int page, double x, double y) { pos_page = page; pos_x = x; pos_y = y; }
   public void setPositionPage(int page) { pos_page = page; }
   public int getPositionPage() { return pos_page; }
   public double getAbsolutePositionX() { return pos_x; }
   public double getAbsolutePositionY() { return pos_y; }

   public void addContentBox(AnyContentBox box) { content.append(box); }
   public LinkedList getContentBoxes() { return content; }
   /**
    * Assigns a new list rather than emptying the old one, so a list obtained earlier from
    * getContentBoxes, or shared with a clone, keeps its entries.
    */
   public void clearContentBoxes() { content = new LinkedList(); }
 
} // class DisplayBox

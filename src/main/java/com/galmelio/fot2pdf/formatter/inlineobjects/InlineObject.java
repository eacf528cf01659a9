/*
 * Base for inline items on a line, holding a width and height that subclasses set, a link
 * reference that starts empty, optional sideline and score markers, and a forced-break flag.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

import com.galmelio.fot2pdf.formatter.attachmentmarkers.ScoreMarker;
import com.galmelio.fot2pdf.formatter.attachmentmarkers.SidelineMarker;

public abstract class InlineObject implements Cloneable
{
   protected double width, height;
   private String LinkRef;
   private SidelineMarker sidelinemarker;
   private ScoreMarker score;
   private boolean forcebreakafterflag;

   public InlineObject()
   {
      LinkRef = "";
      sidelinemarker = null;
      score = null;
   }

   public double getWidth() { return width; }

   public double getHeight() { return height; }

   public void setLinkRef(String reference) { LinkRef = reference; }
   public String getLinkRef() { return LinkRef; }

   public void setSidelineMarker(SidelineMarker o) { sidelinemarker = o; }
   public SidelineMarker getSidelineMarker() { return sidelinemarker; }

   public void setScoreMarker(ScoreMarker o) { score = o; }
   public ScoreMarker getScoreMarker() { return score; }

   public void setForceBreakAfter(boolean f) { forcebreakafterflag = f; }
   public boolean hasForceBreakAfter() { return forcebreakafterflag; }

   /**
    * Shallow copy: the clone shares the link string and marker objects; since the class implements
    * Cloneable the catch branch is not reached.
    */
   public Object clone() { 
       try { return super.clone(); } catch (CloneNotSupportedException e) { return null; } 
   }
   
} // class InlineObject

/*
 * Describes vertical glue: a box with a nominal height plus minimum and maximum heights, a
 * priority, and flags saying whether it is conditional and whether it is non-competitive.
 */
package com.galmelio.fot2pdf.formatter.displayboxes;

public class GlueDisplayBox extends DisplayBox
{
   private boolean condflag, noncompetitive;
   private int priority;
   private double minh, maxh;

   public GlueDisplayBox(double w, double h)
   {   // Create a glue display box whose minimum and maximum height equal its nominal height.
      this(w, h, h, h);
   }

   public GlueDisplayBox(double w, double h, boolean NonCompetitiveFlag)
   {
      this(w, h, h, h);
      // Set after delegation, because the four-argument constructor resets noncompetitive to
      // false.
      noncompetitive = NonCompetitiveFlag;
   }

   public GlueDisplayBox(double w, double h, double newminh, double newmaxh)
   {   
      // Make a specific GlueDisplayBox.
      super(w, h, false);
      
      minh = newminh;
      maxh = newmaxh;
      // New glue is conditional by default, so it reports zero height in the top and bottom
      // positions until setConditional(false) is called.
      condflag = true;
      priority = 0;
      noncompetitive = false;
   }

   public double getHeight(int type)
   {

      if (condflag)         // Conditional glue has no height at the top or bottom position
         switch (type)
         {
         case TopBox:
         case BottomBox:
            return 0;
         case MiddleBox:
            return height;
         }

      return height;
   }

   public double getNominalHeight() { return height; }
   public double getMinHeight() { return minh; }
   public double getMaxHeight() { return maxh; }

   public void setNominalHeight(double h) { height = h; }
   public void setMinHeight(double h) { minh = h; }
   public void setMaxHeight(double h) { maxh = h; }

   public void setConditional(boolean flag) { condflag = flag; }
   public boolean getConditional() { return condflag; }

   public void setPriority(int prior) { priority = prior; }
   /**
    * A force priority is stored as -1 and reported as Integer.MAX_VALUE, so it outranks every
    * ordinary priority; passing -1 to setPriority has the same effect.
    */
   public int getPriority() { if (!hasForcePriority()) return priority; else return Integer.MAX_VALUE; }
   public void setForcePriority() { priority = -1; }
   public boolean hasForcePriority() { return priority == -1; }

   public boolean isNonCompetitive() { return noncompetitive; }

 
} // class GlueDisplayBox

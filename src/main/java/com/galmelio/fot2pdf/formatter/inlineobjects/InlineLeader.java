/*
 * Represents a leader, a repeated pattern of inline objects that fills a gap in a line. It is set
 * up either by a minimum repetition count or by a fixed length. insertIntoVector replaces the
 * leader's placeholder in a line with spaces and the pattern, optionally aligned to a grid of
 * pattern widths.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

public class InlineLeader extends InlineObject
{
   private int mincount;
   private boolean doaligngrid;
   private InlineObjectVector leadercontent;
   private boolean lengthleader;


   public InlineLeader(int mincnt, boolean alignit, InlineObjectVector content)
   {
      lengthleader = false;
      width = 0;
      mincount = mincnt;
      doaligngrid = alignit;
      content.trimToSize();
      leadercontent = content;
      // Kerning here caches the pattern width that insertIntoVector reads repeatedly.
      leadercontent.doKerning();
   }
   public InlineLeader(double wantlength, boolean alignit, InlineObjectVector content)
   {
      lengthleader = true;
      width = wantlength;
      doaligngrid = alignit;
      content.trimToSize();
      leadercontent = content;
      leadercontent.doKerning();
   }

   public boolean isLengthLeader() { return lengthleader; }

   public int getMinimumRepetition() { return mincount; }

   public boolean getAlignToGrid() { return doaligngrid; }

   public void insertIntoVector(InlineObjectVector destcontent, int leaderpos, double leaderdestwidth)
   {
      // Leaderdestwidth = Width of leader space in destcontent.

      // Autoexpand
      destcontent.removeElementAt(leaderpos);

      // A length leader ignores the width it is offered and fills its own length; a count leader
      // that cannot fit mincount patterns becomes one blank space of the offered width.
      if (isLengthLeader()) leaderdestwidth = width;
      else if (leadercontent.getWidth() * mincount > leaderdestwidth)
      {
         // Leader width is smaller than contained leaders
         destcontent.insertElementAt(new InlineSpace(leaderdestwidth,this), leaderpos++);
         return;
      }

      if (doaligngrid)
      {
         double beforewidth = 0, insertwidth;
         InlineSpace space;
         for (int i=0; i<leaderpos; i++)
         {
            beforewidth += ((InlineObject) destcontent.elementAt(i)).getWidth();
            if (destcontent.elementAt(i) instanceof InlineCharacter)
            {
               InlineCharacter c = (InlineCharacter) destcontent.elementAt(i);
               beforewidth -= c.getKernValue() * c.getTextState().getSize() / 1000.0;
            }
         }
         // Pads to the next multiple of the pattern width from the line start, minus kerning as in
         // doKerning: 23 before and width 5 gives (int)(23/5+1)*5-23=2; exactly 20 gives a full 5.
         insertwidth = (int) (beforewidth / leadercontent.getWidth() + 1) * leadercontent.getWidth() - beforewidth;
         space = new InlineSpace(insertwidth,this);
         destcontent.insertElementAt(space,leaderpos++);
         leaderdestwidth -= insertwidth;
      }
      else
      {
         // Insert an "empty sentinel"
         InlineSpace space = new InlineSpace(0,this);
         destcontent.insertElementAt(space,leaderpos++);
      }

      // While more than one pattern width remains, adds a zero-width space and the same pattern
      // objects again; the zero-width check prevents an endless loop. From 28 with width 5, five
      // patterns are added and 3 goes to the final space.
      while (leadercontent.getWidth()>0 && leaderdestwidth - leadercontent.getWidth() > 0)
      {
         // Insert an "empty sentinel"
         destcontent.insertElementAt(new InlineSpace(0,this), leaderpos++);
         for (int j=0; j<leadercontent.size(); j++)
            destcontent.insertElementAt(leadercontent.elementAt(j), leaderpos++);
         leaderdestwidth -= leadercontent.getWidth();
      }

      destcontent.insertElementAt(new InlineSpace(leaderdestwidth,this), leaderpos++);
   }
 
} // class InlineLeader

/*
 * Holds a line's inline objects in a Vector and caches their total width after kerning. Every
 * insert, remove or add resets the cache to -1, and getWidth then runs doKerning to rebuild it,
 * which also stores each character's kern value. CheckWhitespaceTreatment turns tabs into spaces
 * and then preserves, collapses or removes whitespace according to the inherited characteristic,
 * and copy gives a new Vector over the same objects.
 */
package com.galmelio.fot2pdf.formatter.inlineobjects;

import com.galmelio.fot2pdf.formatter.DSSSL_InheritedCharacteristics;
import com.galmelio.fot2pdf.formatter.TextState;
import com.galmelio.fot2pdf.tools.ReplacementTable;
import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.tools.StringTools;

import java.util.Vector;

public class InlineObjectVector implements Cloneable
{
    private Vector data;

    public Object elementAt(int index) { return data.elementAt(index); }

    public int size() { return data.size(); }

    public void trimToSize() { data.trimToSize(); }

    public void insertElementAt(Object obj, int index) { data.insertElementAt(obj,index); setChanged(); }

    public void removeElementAt(int index) { data.removeElementAt(index); setChanged(); }

    /**
     * -1 marks the cached width as stale. Changing an element in place, such as its hanging width,
     * does not reset it; call setChanged afterwards.
     */
    private double width = -1;

    public void setChanged() { width = -1; }

    public InlineObjectVector() { data = new Vector(); setChanged(); }

    public void add(InlineObject o) { data.addElement(o); setChanged(); }

    public void add(InlineObjectVector ov)
    {
        for (int i=0;i<ov.size();i++)
        {
            add((InlineObject) ov.elementAt(i));
        }
    }

    public void add(String line, TextState ts)
    {
        line = StringTools.ReplaceEscapedUnicodeString(line);
        line = ReplacementTable.exchange(line);
        if (line.length() == 0) return;

        // Each character shares the same TextState object.
        for (int i=0; i<line.length(); i++) add(new InlineCharacter(line.charAt(i),ts));
    }

    public void CheckWhitespaceTreatment(DSSSL_InheritedCharacteristics ic)
    {
        for (int i=0; i<size(); i++)
        {
            InlineObject o = (InlineObject) elementAt(i);
            if (o instanceof InlineCharacter)
            {
                InlineCharacter c = (InlineCharacter) o;
                // Tabs become plain spaces first, in every mode, so later steps only see spaces.
                if (c.getChar()=='\t')
                {
                    TextState savets = c.getTextState();
                    removeElementAt(i);
                    insertElementAt(new InlineCharacter(' ',savets),i);
                }
            }
        }

        if (ic.input_whitespace_treatment.equals("preserve")) return;

        if (ic.input_whitespace_treatment.equals("collapse"))
        {

            // Starting true drops leading whitespace; runs then shrink to their first character,
            // and whitespace after a group, leader or space object is removed too. For example '
            // a  b' becomes 'a b'. One trailing space is kept.
            boolean lastwhite=true;             // Leading whitespaces are to be ignored!

            for (int i=0; i<size(); i++)
            {
                InlineObject o = (InlineObject) elementAt(i);
                if (o instanceof InlineCharacter)
                {
                    InlineCharacter c = (InlineCharacter) o;
                    if (c.isWhitespace())
                    {
                        // i-- makes the loop recheck the index that the next element has moved
                        // into.
                        if (lastwhite) { removeElementAt(i--); }
                        else lastwhite = true;
                    }
                    else lastwhite = false;
                }
                else if ((o instanceof InlineGroup) || (o instanceof InlineLeader) ||
                         (o instanceof InlineSpace))
                    lastwhite = true;
                else
                    lastwhite = false;
            }
            return;
        }

        // Otherwise input-whitespace-treatment is "ignore"

        for (int i=0; i<size(); i++)
        {
            InlineObject o = (InlineObject) elementAt(i);
            if (o instanceof InlineCharacter)
            {
                InlineCharacter c = (InlineCharacter) o;
                // Any value other than preserve and collapse removes every whitespace character.
                if (c.isWhitespace()) { removeElementAt(i--); }
            }
        }
    }

    public double getWidth() { if (width<0) doKerning(); return width; }

    public void doKerning()
    {
        width = 0;
        for (int i=0; i<size(); i++)
        {
            InlineObject o = (InlineObject) elementAt(i);
            width += o.getWidth();

            if (o instanceof InlineCharacter)
            {
                InlineCharacter c = (InlineCharacter) o;

                InlineCharacter foundkern = null;

                boolean stillsearch = true;
                // Looks ahead for the next character, stopping at any other object; an inserted
                // hyphen is skipped unless it is the last element, so a character then kerns with
                // the one after a mid-line hyphen marker.
                int j = i;
                while (foundkern == null && stillsearch)
                {
                    j++;
                    if (j == size()) stillsearch = false;
                    else
                    {
                        InlineObject o2 = (InlineObject) elementAt(j);
                        if (o2 instanceof InlineCharacter)
                        {
                            InlineCharacter c2 = (InlineCharacter) o2;
                            if (!c2.isHyphenInsert()) foundkern = c2;
                            else if (j+1==size()) foundkern = c2;
                        }
                        else stillsearch = false;
                    }
                }

                // Reset first so a stale kern value never survives; a pair kerns only when both
                // text states are equal for kerning.
                c.setKernValue(0);
                if (foundkern!=null)
                {
                    if (c.getTextState().equalsforkerning(foundkern.getTextState()))
                    {
                        int kernadd = c.getTextState().getFont().LogicalFont().kernvalue(
                                            c.getMacRomanChar(), foundkern.getMacRomanChar());
                        if (kernadd != 0) c.setKernValue(kernadd);
                    }
                }

                // Kern is in thousandths of size: a kern of 50 at size 10 takes 0.5 off the width.
                width -= c.getKernValue() * c.getTextState().getSize() / 1000.0; 
            }
        }
    }
    
    public InlineObjectVector copy()
    {

        try
        {
            InlineObjectVector newvector = (InlineObjectVector) super.clone();
            // The new Vector holds the same element objects, so reordering either list leaves the
            // other alone but changes to an element show in both; the cached width is copied too.
            newvector.data = (Vector) data.clone();
            
            return newvector;        
        }
        catch (CloneNotSupportedException e)
        {
            Status.println("\rERROR! Could not duplicate InlineContentVector!");
            return null;
        }
        
    }
} // class InlineObjectVector

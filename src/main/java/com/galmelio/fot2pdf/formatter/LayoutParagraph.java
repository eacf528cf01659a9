/*
 * Breaks one paragraph of inline objects into lines and turns each line into display boxes.
 * makeDisplayBoxes first stores the usable line width and the quadding in two fields. It then
 * turns the inline objects into a sequence of box, glue and penalty elements whose pattern depends
 * on the quadding, and marks the break elements with either a first-fit or an optimizing
 * whole-paragraph algorithm; the optimizing one retries with wider tolerances and finally falls
 * back to first-fit. The marked sequence is then walked line by line to collect inline objects,
 * compute heights and leading, and append text and glue display boxes. Finally, orphan and widow
 * lines are flagged as illegal page ends.
 */
package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.formatter.attachmentmarkers.SidelineMarker;
import com.galmelio.fot2pdf.formatter.contentboxes.AnyContentBox;
import com.galmelio.fot2pdf.formatter.contentboxes.RawTextContentBox;
import com.galmelio.fot2pdf.formatter.displayboxes.DisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.DisplayBoxList;
import com.galmelio.fot2pdf.formatter.displayboxes.GlueDisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.TextDisplayBox;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineCharacter;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineLeader;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineObject;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineObjectVector;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlinePageNumber;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineSpace;
import com.galmelio.fot2pdf.tools.LinkedList;
import com.galmelio.fot2pdf.tools.PublicID;
import com.galmelio.fot2pdf.tools.Status;

import java.util.Enumeration;
import java.util.Vector;

public class LayoutParagraph {
    
    /**
     * Inline objects of the paragraph. Element references in the box/glue/penalty sequence are
     * indices into this vector, and makeDisplayBoxes inserts indent spaces into it before those
     * indices are taken.
     */
    private InlineObjectVector content;
    /**
     * Supplies the hyphenation ladder, hanging punctuation, spacing, leading and orphan/widow
     * values, plus the line-breaking and line-composition method strings.
     */
    private DSSSL_InheritedCharacteristics baseic;
    private TextState basetextstate;
    
    /**
     * Stores references only; no layout work happens until makeDisplayBoxes is called.
     */
    public LayoutParagraph(DSSSL_InheritedCharacteristics ic, TextState ts, InlineObjectVector v) {
        this.basetextstate = ts;
        this.baseic = ic;
        content = v;
    }

    /**
     * Typed wrapper around a Vector of p_element. It is an inner class because getInlineObjectRef
     * falls back to the size of the enclosing paragraph's content.
     */
    class p_contentvector {
        Vector v;
        p_contentvector(int initialsize){
            v = new Vector(initialsize);
        }
        void add(p_element o) {
            v.add(o);
        }
        p_element elementAt(int i) {
            return (p_element)v.elementAt(i);
        }
        int size() {
            return v.size();
        }
        /**
         * Returns the inline-object index of the first element at or after index that refers to
         * one, skipping synthetic elements with negative refnum. If none remains, the last content
         * index is returned, so a trailing run of synthetic elements maps to the final object.
         */
        int getInlineObjectRef(int index) {
            for (; index<this.size(); index++) {
                p_element x = this.elementAt(index);
                if (x.getRefNum() >= 0) return x.getRefNum();
            }
            return content.size()-1;
        }
    }
    
    /**
     * Common base of the breaking elements: a width, the index of the inline object it stands for
     * (negative for elements added only to steer breaking), and a flag set on elements chosen as
     * line ends. Cost and flagged default to zero so both algorithms can query any element.
     */
    class p_element {
        protected double width;
        private int refnum; // reference to InlineObject
        private boolean breakflag = false;
        p_element(int inrefnum, double inwidth) {
            width = inwidth;
            refnum = inrefnum;
        }
        int getRefNum() {
            return refnum;
        }
        double getCost() {
            return 0;
        }
        int getFlagged() {
            return 0;
        }
        double getWidth() {
            return width;
        }
        void setBreak() {
            breakflag = true;
        }
        boolean isBreak() {
            return breakflag;
        }
    }
    /**
     * Rigid content of fixed width. A box is never a break itself, but glue directly after it may
     * be.
     */
    class p_box extends p_element {
        p_box(int inrefnum, double inwidth) {
            super(inrefnum, inwidth);
        }
    }
    /**
     * Space that can widen by its stretchability and narrow by its shrinkability. Glue is a legal
     * break only when the element before it is a box. Negative stretch values are used to cancel
     * stretch added by an earlier glue.
     */
    class p_glue extends p_element {
        private double stretchability = 0.0;
        private double shrinkability = 0.0;
        p_glue(int inrefnum, double inwidth, double instretch, double inshrink) {
            super(inrefnum, inwidth);
            stretchability = instretch;
            shrinkability = inshrink;
        }
        double getStretchability() {
            return stretchability;
        }
        double getShrinkability() {
            return shrinkability;
        }
    }
    /**
     * Used as an unbounded cost: a penalty of this cost is never a break, and one of cost
     * -infinity (the negated value) is a forced break.
     */
    static double infinity = Double.MAX_VALUE;
    /**
     * Possible break whose cost is added to demerits. Its width counts only when the line ends
     * here, such as the width of a hyphen that shows only at a break. The flag marks hyphen breaks
     * so two flagged line ends in a row can be charged extra.
     */
    class p_penalty extends p_element {
        private boolean flagged=false; // hyphenation flag
        private double cost=0.0;
        
        p_penalty(int inrefnum, double inwidth, double incost, boolean inflagged) {
            super(inrefnum, inwidth);
            cost = incost;
            flagged = inflagged;
        }
        int getFlagged() {
            if (flagged) return 1;
            return 0;
        }
        double getCost() {
            return cost;
        }
        boolean isforced() {
            return width <= -infinity;
        }
        boolean isprohibited() {
            return width >= infinity;
        }
    }
    
    /**
     * Tells whether a break at pos ends a line with a hyphen. Synthetic elements are skipped
     * backwards until one refers to an inline object, which must be an InlineCharacter reporting
     * isHyphen. If the walk reaches position 0 without such an element, the result is false.
     */
    private boolean isBreakForHyphen(p_contentvector pdata, int pos) {
        boolean ishyphen = false;
        p_element x = pdata.elementAt(pos);
        for (; pos>0 && x.getRefNum()<0; pos--) { // search for "left" InlineObject
            x = pdata.elementAt(pos-1);
        }
        if ((x.getRefNum() >= 0)  &&
                (content.elementAt(x.getRefNum()) instanceof InlineCharacter) &&
                (((InlineCharacter)content.elementAt(x.getRefNum())).isHyphen())
           ) {
            ishyphen = true;
        }
        return ishyphen;
    }
    
    /**
     * Greedy breaking. Widths are summed along the sequence; when the next box would pass
     * destwidth, the latest recorded break is marked and scanning resumes after it with an empty
     * line. Glue is measured at full shrink and stretch is ignored. The closing forced penalty is
     * already marked by the caller, so the last line needs no handling here.
     */
    private void applyFirstFitAlgorithm(DisplayBoxList dbl, p_contentvector pdata) {
        int hyphenatedlinecounter = 0;
        int lastbreakindex = 0; // last probable breakplace
        double aktwidth = 0.0; // traversed width
        p_element p;
        for (int i=0; i<pdata.size(); i++) {
            p = pdata.elementAt(i);
            
            if (p instanceof p_box) { // add width
                // Only boxes trigger the overflow test; glue and penalties just add width or
                // record candidates.
                if (aktwidth + p.getWidth() > destwidth) { // all normal boxes have to be inside destwidth
                    // lastbreakindex 0 means no candidate has been recorded yet, so nothing is
                    // marked and measurement simply restarts with aktwidth 0.
                    if (lastbreakindex > 0){ // found legal breakpoint
                        pdata.elementAt(lastbreakindex).setBreak(); // mark break
                        if (isBreakForHyphen(pdata, lastbreakindex)) {
                            hyphenatedlinecounter++;
                        } else {
                            hyphenatedlinecounter = 0;
                        }
                    }
                    aktwidth = 0; // start at new line
                    // Setting i to lastbreakindex-1 before continue makes the loop's i++ resume
                    // right after the marked break. Example: a break marked at 40 gives
                    // lastbreakindex 41, and scanning restarts at element 41.
                    lastbreakindex++;
                    i = lastbreakindex;
                    i--;
                    continue; // restart test with implicit linebreak
                } else { // add width
                    aktwidth += p.getWidth();
                }
            }
            if (p instanceof p_glue) {
                if (i>0) {
                    p_element p2 = pdata.elementAt(i-1);
                    // Glue after a non-box, such as after a prohibiting penalty, is not recorded
                    // as a candidate.
                    if (p2 instanceof p_box) lastbreakindex = i; // glue is allowed breakpoint
                    p_glue g = ((p_glue)p);
                    // Width minus shrink is the narrowest this glue can get. Example: a 6pt
                    // justified space with shrink 2 adds 4pt. Glue at index 0 is not measured at
                    // all.
                    aktwidth += g.getWidth()-g.getShrinkability();
                }
            }
            // A penalty is a candidate only if the line up to it, plus its own width (for example
            // a visible hyphen), still fits and its cost is below infinity.
            if (p instanceof p_penalty && (aktwidth + p.getWidth()<=destwidth) && ((p_penalty)p).getCost()<infinity ) {
                if (isBreakForHyphen(pdata, i)) {
                    // A ladder count of 0 means no limit. Otherwise a hyphen break is recorded
                    // only while fewer than that many lines in a row have ended with a hyphen.
                    // Example: with count 2 and the last two marked breaks hyphenated, this hyphen
                    // is skipped.
                    boolean hyphenationallowed = (hyphenatedlinecounter<baseic.hyphenation_ladder_count) ||
                            (baseic.hyphenation_ladder_count==0);
                    if (hyphenationallowed)
                        lastbreakindex = i;
                } else {
                    lastbreakindex = i;
                }
            }
        }
    }

    /**
     * Breakpoint node of the optimizing algorithm. While active it sits in a list chained by link,
     * and deactivation moves it to the passive list. previous points to the preceding line end on
     * its cheapest path, so following previous from the final node yields every chosen break.
     */
    private class olb_node {
        int position=0; // pos in contentvector
        int line=0; // line no
        int fitness = 1; // 0..3
        /**
         * Sums of width, stretch and shrink of everything before the first box after this break. A
         * line from here to a later break b is therefore the running sum at b minus these totals,
         * which drops glue right after the break from the next line.
         */
        double totalwidth=0.0;
        double totalstretch=0.0;
        double totalshrink=0.0;
        /**
         * Lowest demerits of any path from the paragraph start to this break.
         */
        double totaldemerits=0.0;
        olb_node previous=null;
        olb_node link=null;
        olb_node(int inposition, int inline, int infitness, double intotalwidth, double intotalstretch, double intotalshrink, double intotaldemerits, olb_node inprevious, olb_node inlink) {
            position=inposition; // pos in contentvector
            line=inline; // line no
            fitness = infitness; // 0..3
            totalwidth=intotalwidth;
            totalstretch=intotalstretch;
            totalshrink=intotalshrink;
            totaldemerits=intotaldemerits;
            previous=inprevious;
            link=inlink;
        }
    }

    /**
     * Tuning values for the optimizing algorithm. One instance is passed through all retries of
     * applyOptimizingAlgorithm, so the doubled tolerance and the didwarn flag carry over between
     * them.
     */
    private class olb_parameters {
        /* Parameters for the algorithm:
the_q = 0    : try to optimal results
the_q not 0  : try to keep lines to the adjacent lines from an uniform vertical raster
linepenalty  : penalty charged for each additional line
tolerance    : 0=very tight lines, 2=OK, >>2=very loose lines
flagdemerits : the cost of 2 successive lines ending with a hyphen
wrongclassdemerits : the cost of two successive lines belonging to different fitness classes
         */
        int the_q = 0;
        double linepenalty = 1.0;
        double akttolerance = 2.0;
        double flagdemerits = 50.0;
        double wrongclassdemerits = 10.0;
        /**
         * Copied into the hyphenation-point penalties when makeDisplayBoxes builds the sequence.
         */
        double hyphenpenalty = 50.0;
        /**
         * Set after the first no-solution warning so that retries at larger tolerances do not
         * print it again.
         */
        boolean didwarn = false;
        olb_parameters() {}
    }
    
    
    /**
     * Chooses breaks that minimise the summed demerits of the whole paragraph. For each legal
     * break b, it tries every active node as the start of a line ending at b, computes the
     * adjustment ratio, and drops nodes that can no longer start a feasible line. It then adds
     * active nodes at b for the cheapest feasible predecessors per fitness class. Breaks are
     * marked only on success; on failure it warns once, doubles the tolerance and retries, and at
     * a tolerance of 16 or more it uses first-fit instead.
     */
    private void applyOptimizingAlgorithm(DisplayBoxList dbl, p_contentvector pdata, olb_parameters aktparams) {
        // Note: with the help of olb_nodes we coding a 2d array d[fitness][line]
        // over a linked version of an Active Node List.
        
        olb_node ActiveListStart = new olb_node(0, 0, 1, 0.0, 0.0, 0.0, 0.0, null, null); // primary empty node
        // Deactivated nodes are pushed here; later nodes can still reach them through previous
        // when they lie on a path.
        olb_node PassiveListStart = null;

        // Running sums up to but excluding the element under test. Box width is added before the
        // break test and glue width after it, so a glue break never counts its own width in the
        // line.
        double sum_width = 0; // sum of widhts yet traversed
        double sum_stretch = 0; // sum of stretchs yet traversed
        double sum_shrink = 0; // sum of shrinks yet traversed
        double maxtolerance = 0;
        
        for(int b = 0; b<pdata.size(); b++){ // Iterate over the Vector with Box-Elements
            
            p_element aktb = pdata.elementAt(b);
            boolean islegalbreak = false;
            //breakable glues are glues following boxes
            if (aktb instanceof p_box) { // add width
                sum_width += aktb.getWidth();
            }

            if (aktb instanceof p_glue) {
                if (b>0) {
                    p_element p2 = pdata.elementAt(b-1);
                    if (p2 instanceof p_box) islegalbreak = true; // glue is allowed breakpoint

                }
            }
            
            if (aktb instanceof p_penalty) {
                // Any penalty below infinite cost is legal, including the forced one that ends the
                // sequence.
                islegalbreak = ((( p_penalty)aktb).getCost()<infinity );
            }
            
            if (islegalbreak) {
                
                // a walks the active list while preva trails it, so removals and new nodes can be
                // linked in place.
                olb_node a=ActiveListStart;
                olb_node preva = null;
                do {
                    double d[] = new double[4];
                    olb_node besta[] = new olb_node[4];
                    // Per fitness class, d holds the lowest total demerits of a feasible line
                    // ending at b and besta holds its start node; mind is the minimum over the
                    // classes.
                    double mind = infinity; d[3] = infinity; d[2] = infinity;
                    d[1] = infinity;  d[0] = infinity;
                    int j;
                    do { // inner loop
                        // The successor is saved first because deactivating a rewrites a.link to
                        // point into the passive list.
                        olb_node nexta = a.link; // successor of a in Active list
                        double adjustmentratio = 0; // calculate adjustmentratio between node a and node b
                        // Width of the line from a to b. A penalty at b adds its own width, such
                        // as a hyphen that is shown only when the break is taken.
                        double linewidth = (sum_width-a.totalwidth);
                        if (aktb instanceof p_penalty) linewidth += aktb.getWidth();
                        // j is one more than the line number of the node just examined. With a
                        // non-zero the_q, the inner loop therefore stops at a node with a higher
                        // line number, so candidates are gathered and inserted per line number.
                        j = a.line+1;
                        if (linewidth < destwidth) {
                            double aktstretch = (sum_stretch-a.totalstretch);
                            if (aktstretch > 0) {
                                adjustmentratio = (destwidth - linewidth) / aktstretch;
                            } else {
                                adjustmentratio = infinity;
                            }
                        } else if (linewidth > destwidth){
                            double aktshrink = (sum_shrink-a.totalshrink);
                            if (aktshrink > 0) {
                                adjustmentratio = (destwidth - linewidth) / aktshrink;
                            } else {
                                // An overfull line without shrink gets +infinity rather than a
                                // negative value, so it fails the tolerance test but does not
                                // trigger the r < -1 removal.
                                adjustmentratio = infinity;
                            }
                        }
                        // remove a from Active list
                        if (adjustmentratio < -1 || ( aktb instanceof p_penalty && ((p_penalty)aktb).getCost() <= -infinity)) {
                            // a leaves the active list when even full shrink cannot make the line
                            // fit (r < -1), since later breaks only lengthen it. It also leaves
                            // when b is a forced break, since no line may run past it. At the
                            // closing forced penalty, every older node is removed here.
                            if (preva == null) {
                                ActiveListStart = nexta;
                            } else {
                                preva.link = nexta;
                            }
                            a.link = PassiveListStart;
                            PassiveListStart = a;
                        } else {
                            preva = a;
                        }
                        // The ladder limits how many lines in a row may end with a hyphen. Hyphen
                        // breaks are counted along the path ending at a, a included. Example: with
                        // limit 2, if a and a.previous both end in a hyphen, a hyphen break at b
                        // is refused from a.
                        boolean hyphenationallowed = true;
                        //Check hyphenation_ladder
                        if (baseic.hyphenation_ladder_count>0 && isBreakForHyphen(pdata, b)) {
                            // count the directly preceding hyphenated lines
                            int hyphenatedlinecounter = 0;
                            olb_node check = a;
                            while (check!=null && isBreakForHyphen(pdata, check.position)) {
                                    hyphenatedlinecounter++;
                                    check = check.previous;
                            }
                            hyphenationallowed = (hyphenatedlinecounter<baseic.hyphenation_ladder_count);
                        }

                        // A pair is feasible when -1 <= r <= tolerance and the ladder allows it.
                        if ( adjustmentratio >=-1 && adjustmentratio <= aktparams.akttolerance && hyphenationallowed)  { // found a valid breakpoint pair
                            if (adjustmentratio>maxtolerance) maxtolerance = adjustmentratio;
                            double aktd=0;
                            double aktcost = aktb.getCost();
                            // Demerits are (linepenalty + 100|r|^3)^2, plus the square of a
                            // positive cost or minus the square of a negative one; a forced break
                            // adds no cost term. Example: linepenalty 10, r = 0.5 and hyphen cost
                            // 50 give 22.5^2 + 2500 = 3006.25.
                            if (aktcost >= 0) {
                                aktd=Math.pow(aktparams.linepenalty+100*Math.pow(Math.abs(adjustmentratio),3),2)+
                                Math.pow(aktcost, 2);
                            } else
                                if (aktcost > -infinity) {
                                aktd=Math.pow(aktparams.linepenalty+100*Math.pow(Math.abs(adjustmentratio),3),2)-
                                Math.pow(aktcost, 2);
                            } else {
                                aktd=Math.pow(aktparams.linepenalty+100*Math.pow(Math.abs(adjustmentratio),3),2);
                            }
                            // flagdemerits is added only when both this break and the break that
                            // starts the line are flagged, that is, two hyphenated line ends in a
                            // row.
                            aktd += aktparams.flagdemerits * aktb.getFlagged()*pdata.elementAt(a.position).getFlagged();
                            // Fitness classes: r < -0.5 is tight (0), up to 0.5 normal (1), up to
                            // 1 loose (2), above 1 very loose (3). Adjacent lines whose classes
                            // differ by more than one cost wrongclassdemerits extra.
                            int fitnessclass=0;
                            if (adjustmentratio < -.5) {
                                fitnessclass = 0;
                            } else if (adjustmentratio <= .5) {
                                fitnessclass = 1;
                            } else if (adjustmentratio <= 1) {
                                fitnessclass = 2;
                            } else fitnessclass=3;
                            if (Math.abs(fitnessclass-a.fitness)>1) {
                                aktd = aktd + aktparams.wrongclassdemerits;
                            }
                            // Adding the predecessor's total turns aktd into the cost of the whole
                            // path ending at b.
                            aktd = aktd+a.totaldemerits;
                            if (aktd < d[fitnessclass]) {
                                d[fitnessclass] = aktd;
                                besta[fitnessclass] = a;
                                if (aktd<mind)
                                    mind = aktd;
                            }
                        }
                        a = nexta;
                    } while (a!=null && (a.line<j || aktparams.the_q==0));
                    
                    // At least one feasible line ends at b, so b becomes an active node.
                    if (mind < infinity) {
                        double tw = sum_width;
                        double ty = sum_stretch;
                        double tz = sum_shrink;
                        // The totals stored for b take in the glue that follows it, up to the next
                        // box or forced break, so that glue is dropped from the start of the next
                        // line. When b is itself glue, its width enters here because the running
                        // sums do not include it yet.
                        for (int i=b; i<pdata.size(); i++) {
                            // compute glue after p_box
                            if (pdata.elementAt(i) instanceof p_glue) {
                                p_glue thisglue = (p_glue)pdata.elementAt(i);
                                tw += thisglue.getWidth();
                                ty += thisglue.getStretchability();
                                tz += thisglue.getShrinkability();
                            } else if (pdata.elementAt(i).getCost() <= -infinity && i>b) {
                                break;
                            } else if (pdata.elementAt(i) instanceof p_box) break;
                        }
                        // A node is created for each fitness class whose best path lies within
                        // wrongclassdemerits of the overall best. The new nodes are inserted
                        // before the node where the inner loop stopped.
                        for (int aktclass=0; aktclass<4; aktclass++) {
                            if(d[aktclass] <= (mind + aktparams.wrongclassdemerits)) {
                                olb_node s = new olb_node(b, besta[aktclass].line+1, aktclass,
                                        tw,ty,tz, d[aktclass],
                                        besta[aktclass],a);
                                if (preva==null) {
                                    ActiveListStart = s;
                                } else {
                                    preva.link = s;
                                }
                                preva = s;
                            }
                        }
                    }
                } while (a!=null);
                // An empty active list means no feasible line reaches this break, so the rest of
                // the paragraph is not scanned.
                if (ActiveListStart==null) break;
            }
            // Glue enters the running sums only after the break test at it has been done.
            if (aktb instanceof p_glue) {
                p_glue gluebox = (p_glue)aktb;
                sum_width += gluebox.getWidth();
                sum_stretch += gluebox.getStretchability();
                sum_shrink += gluebox.getShrinkability();
            }
        }
		// No path reached the end. The warning excerpt collects at most 52 characters from the
		// paragraph start and appends an ellipsis if elements remain.
		if (ActiveListStart == null) {
            // we not found a valid solution
            int i=0;
            int olen=0;
            StringBuffer outtext = new StringBuffer("");
            while (olen<52 && i<pdata.size()) {
                p_element x = pdata.elementAt(i++);
                if (x.getRefNum() >= 0  && content.elementAt(x.getRefNum()) instanceof InlineCharacter) {
                    outtext.append(((InlineCharacter)content.elementAt(x.getRefNum())).getChar());
                    olen++;
                }
            }
            if (i<pdata.size()) outtext.append("...");
            // The warning is printed once per paragraph, and only when the tolerance has reached a
            // positive configured warn level.
            if (!aktparams.didwarn && (aktparams.akttolerance>=FormatterParameters.getLineBreakingWarnLevel())&& FormatterParameters.getLineBreakingWarnLevel() > 0) {
                Status.println("\rWARNING! Opt. line-breaking algorithm found no solution with tolerance "+aktparams.akttolerance+"!");
                Status.println("\r         Paragraph is: "+outtext.toString());
                aktparams.didwarn = true;
            }

            // Retries with doubled tolerance; from the default 1.0 the attempts run at 1, 2, 4, 8
            // and 16 before first-fit takes over. Failed attempts mark nothing, so each retry
            // starts from the same sequence.
            if (aktparams.akttolerance<16) {
                aktparams.akttolerance *= 2d;
                applyOptimizingAlgorithm(dbl, pdata, aktparams);
            } else {
                Status.println("\r         Using simple line-breaking algorithm!");
                applyFirstFitAlgorithm(dbl, pdata);
            }

            return;
        }

        // After the closing forced penalty, the active list holds only nodes at the last element.
        // The one with the lowest total demerits is chosen first.
        olb_node BestActive;
        olb_node a;
        BestActive = ActiveListStart;
        a = ActiveListStart;
        double aktd = a.totaldemerits;
        while (a.link != null) {
            a = a.link;
            if (a.totaldemerits < aktd) {
                aktd = a.totaldemerits;
                BestActive = a;
            }
        }
        int k;
        k = BestActive.line;
        // With a non-zero the_q, the line count is moved toward k + the_q. s keeps the offset
        // closest to the_q reached so far without passing it, and ties are decided by demerits.
        // Example: the best path has 5 lines and the_q = 1; a 6-line node gives delta 1, replacing
        // s = 0, so it wins.
        if (aktparams.the_q!=0) {
            a = ActiveListStart;
            int s = 0;
            do {
                int delta = a.line-k;
                if ( (aktparams.the_q<=delta && delta < s) ||
                        (s <delta && delta <= aktparams.the_q) ) {
                    s = delta;
                    aktd = a.totaldemerits;
                    BestActive = a;
                } else if ((delta == s && a.totaldemerits < aktd)) {
                    aktd = a.totaldemerits;
                    BestActive = a;
                }
                a = a.link;
            } while (a != null);
            k = BestActive.line;
        }

        // now we import the content of the chosen active node-path into our data structure
        for (int j=k; j>0; j--){
            // Walking back k nodes marks every chosen break, the final one included; the start
            // node at position 0 is reached last and never marked.
            pdata.elementAt(BestActive.position).setBreak(); // mark break
            BestActive = BestActive.previous;
        }

    }
    
    /**
     * Sets destwidth and usequadding before either algorithm runs, because both read them. It also
     * changes content by inserting indent spaces and applying kerning, so element indices refer to
     * the modified content.
     */
    public DisplayBoxList makeDisplayBoxes() {
        
        DisplayBoxList dbl = new DisplayBoxList();
        
        if (content.size()==0) return dbl; // no data, no boxes :(
        
        // Init convenience vars
        // destination width for lines: area width - (start-indent+end-indent)
        usequadding = basetextstate.getQuadding();
        destwidth = basetextstate.getWidth()-(basetextstate.getStartIndent()+basetextstate.getEndIndent());
        
        //---------------
        // set algorithmus-parameters
        //---------------
        olb_parameters olbparameters = new olb_parameters();
                
        olbparameters.the_q = 0; // no special behaviour
        olbparameters.linepenalty = 10.0;
        olbparameters.akttolerance = 1.0;
        olbparameters.flagdemerits = 50.0;
        olbparameters.wrongclassdemerits = 10.0;
        olbparameters.hyphenpenalty = 50.0;
        
        // Justified text ('b') defaults to the optimizing algorithm and every other quadding to
        // first-fit. Hyphenation costs 50 when justifying and 500 otherwise, so ragged text
        // hyphenates far less.
        boolean usesimple = usequadding!='b';
        if (usequadding=='b') {
            olbparameters.hyphenpenalty = 50;
        } else {
            olbparameters.hyphenpenalty = 500;
        }
        
        /* Calculate parameters from description, if available */
        PublicID breakmethod =
                new PublicID(baseic.line_breaking_method);
        
        // Only a public identifier with this program's own header and the type
        // line-breaking-method is interpreted. Its value selects the algorithm; for optimizing,
        // attributes may override tolerance, hyphen penalty and changelength, which becomes the_q
        // truncated to an int.
        if (breakmethod.isCorrect() &&
                breakmethod.getHeader().equalsIgnoreCase("UNREGISTERED::Jane Sample//fot2pdf") &&
                breakmethod.getType().equalsIgnoreCase("line-breaking-method") ) {
            // we have our own PublicID
            if (breakmethod.getValue().equalsIgnoreCase("simple") ||
                    breakmethod.getValue().equalsIgnoreCase("first-fit")){
                usesimple = true;
            } else if (breakmethod.getValue().equalsIgnoreCase("optimizing")) {
                usesimple = false;
                // read optional additional attribs
                if (breakmethod.hasAttribute("tolerance")) {
                    olbparameters.akttolerance = breakmethod.getAttributeValue("tolerance");
                }
                if (breakmethod.hasAttribute("hyphenpenalty")) {
                    olbparameters.hyphenpenalty = breakmethod.getAttributeValue("hyphenpenalty");
                }
                if (breakmethod.hasAttribute("changelength")) {
                    olbparameters.the_q = (int)breakmethod.getAttributeValue("changelength");
                }
            } else {
                Status.println("\rWARNING! Unknown line-breaking algorithm \""+breakmethod.getValue()+"\" requested!");
                Status.println("         Using default!");
            }
        } else if (!breakmethod.isEmpty()) {
            Status.println("\rWARNING! Characteristic for line-breaking algorithm could not be parsed!");
        }
        // Calculate line-composition methods
        char compositionmethod = 'f';
        // -1000 marks the flex threshold as not given; it is later derived as three times the line
        // height.
        double compositionflexthreshold = -1000;
        double compositionglyphspacemaxadd = baseic.justify_glyph_space_max_add;
        PublicID compmethod =
                new PublicID(baseic.line_composition_method);
        
        if (compmethod.isCorrect() &&
                compmethod.getHeader().equalsIgnoreCase("UNREGISTERED::Jane Sample//fot2pdf") &&
                compmethod.getType().equalsIgnoreCase("line-composition-method") ) {
            // we have our own PublicID
            if (compmethod.getValue().equalsIgnoreCase("wordspacing")) {
                compositionmethod = 'w' ;
            } else if (compmethod.getValue().equalsIgnoreCase("charspacing")) {
                compositionmethod = 'c';
            } else if (compmethod.getValue().equalsIgnoreCase("flexible")) {
                compositionmethod = 'f';
            } else {
                Status.println("\rWARNING! Unknown line-composition algorithm \""+compmethod.getValue()+"\" requested!");
                Status.println("         Using default!");               
            }
            if (compmethod.hasAttribute("threshold")) {
                compositionflexthreshold = compmethod.getAttributeValue("threshold");
            }
        } else if (!compmethod.isEmpty()) {
            Status.println("\rWARNING! Characteristic for line-composition algorithm could not be parsed!");
        }
        
        //---------------
        // generate p_contentvector
        //---------------
        p_contentvector pdata = new p_contentvector(content.size()+10);
        // Ragged glue stretches by a tenth of the line width. Example: 300pt lines get 30pt per
        // ragged glue.
        double raggedstretch = destwidth/10;
        // Centered text starts with stretchable glue, so the first line gets padding on its left
        // as well as its right.
        if (usequadding=='c') {
            pdata.add(new p_glue(-1, 0.0, raggedstretch, 0.0));
        } else {
            // Indents are inserted as space objects into content itself so both algorithms measure
            // them; centered text gets none.
            if (basetextstate.getFirstLineStartIndent() != 0.0) {
                // set firstlinestartindent inside first contentobject
                content.insertElementAt(new InlineSpace(basetextstate.getFirstLineStartIndent()), 0);
            }
            if (basetextstate.getLastLineEndIndent() != 0.0) {
                // set lastlineendindent inside last contentobject
                content.add(new InlineSpace(basetextstate.getLastLineEndIndent()));
            }
        }
        
        // Kerning is applied before widths are read below, since character boxes subtract their
        // kern value.
        content.doKerning(); // do kerning for pdata
        
        for(int i=0; i<content.size(); i++) { // Iterate over content Vector
            InlineObject o = (InlineObject)content.elementAt(i);
            if (o instanceof InlineCharacter) {
                InlineCharacter c = (InlineCharacter)o;
                // A hyphenation point becomes a flagged penalty with the hyphen's width. Centered
                // text adds nothing here, so it is never hyphenated.
                if (c.isHyphenInsert()) { // additional invisible hyphen
                    double pwidth = c.getWidth();
                    switch(usequadding) {
                        case 'b': // justify: evaluate hangingpunct
                            // With hanging punctuation, the hyphen does not count toward the line
                            // width.
                            if (baseic.hanging_punct) pwidth = 0;
                            pdata.add(new p_penalty(i,pwidth,olbparameters.hyphenpenalty, true));
                            break;
                        case 'l':
                        case 'r':
                            // Ragged text uses the pattern prohibit, +stretch, hyphen penalty,
                            // -stretch. Taking the hyphen break leaves raggedstretch on the ending
                            // line; without the break the two glues cancel. The prohibiting
                            // penalty keeps the first glue from being a break.
                            pdata.add(new p_penalty(-1,0, infinity,false));
                            pdata.add(new p_glue(-1,0,raggedstretch,0));
                            pdata.add(new p_penalty(i, pwidth, olbparameters.hyphenpenalty,true));
                            pdata.add(new p_glue(-1,0,-raggedstretch,0));
                            break;
                    }
                } else if(c.isSpace()) {
                    // A no-break space gets a prohibiting penalty before its glue. Glue counts as
                    // a break only right after a box, so this glue cannot end a line.
                    if (c.getChar()==InlineCharacter.ExtraCharNoBreakSpace)  { // bind this space
                        if (usequadding=='b') {
                            pdata.add(new p_penalty(-1, 0, infinity, false)); // no break before this glue box
                            pdata.add(new p_glue(i, c.getWidth(), c.getWidth()/2, c.getWidth()/3));
                        } else {
                            pdata.add(new p_penalty(-1, 0, infinity, false)); // no break before this glue box
                            pdata.add(new p_glue(i, c.getWidth(), 0,0));
                        }
                    } else {
                        switch (usequadding) {
                            case 'b':
                                // A justified space stretches by half and shrinks by a third of
                                // its width. Example: a 6pt space may grow to 9pt or shrink to
                                // 4pt.
                                pdata.add(new p_glue(i,c.getWidth(),c.getWidth()/2,c.getWidth()/3));
                                break;
                            case 'c':
                                // A centered space uses the pattern +stretch, break, space glue
                                // with -2 stretch, empty box, prohibit, +stretch. Without a break
                                // the stretches sum to zero. With a break, the ending line keeps
                                // one raggedstretch on its right, and the empty box stops the
                                // skipped glue so the next line starts with one on its left.
                                pdata.add(new p_glue(-1,0,raggedstretch,0));
                                pdata.add(new p_penalty(-1,0.0,0.0,false));
                                pdata.add(new p_glue(i,c.getWidth(),-2*raggedstretch,0));
                                pdata.add(new p_box(-1,0.0));
                                pdata.add(new p_penalty(-1,0.0, infinity,false));
                                pdata.add(new p_glue(-1,0.0,raggedstretch,0.0));
                                break;
                            case 'l':
                            case 'r':
                                // Left or right ragged: without a break the two glues cancel; with
                                // one, the ending line keeps raggedstretch and the space glue is
                                // dropped from the next line.
                                pdata.add(new p_glue(-1,0,raggedstretch,0));
                                pdata.add(new p_penalty(-1,0.0,0.0,false)); // this is possible linebreak
                                pdata.add(new p_glue(i,c.getWidth(),-raggedstretch,0));
                                break;
                        }
                    }
                } else {
                    // Kern values are in thousandths of the font size. Example: size 10 and kern
                    // 50 give 0.5pt, which is subtracted from the character's width.
                    double kernval = c.getKernValue()*c.getTextState().getSize()/1000;
                    if (baseic.hanging_punct && c.isHanging()) {
                        // For hanging punctuation, the box holds only the negative kern and the
                        // character's width goes into rigid glue after it. Breaking at that glue
                        // removes the width from the line, so the mark extends past the line end.
                        pdata.add(new p_box(i, -kernval)); // negative width (hanging punct)
                        pdata.add(new p_glue(-1, c.getWidth(), 0.0, 0.0)); // dummy glue
                    } else {
                        pdata.add(new p_box(i, c.getWidth()-kernval));
                    }
                }
                // Hyphens and dashes are followed by a flagged zero-cost break, which also takes
                // part in flagdemerits.
                if (c.isHyphenOrDash()) { // legal breakpoint, but not in centered layouts
                    if (usequadding!='c')
                        pdata.add(new p_penalty(-1, 0.0, 0.0, true)); // zero penalty (flagged)
                }
                // Other characters that allow a line end after them get an unflagged zero-cost
                // break.
                if (c.isPossibleLineEnd() && !c.isHyphenOrDash()) {
                    // add breakpoint for next inlinecharacter (not hyphen/dash, see above)
                    pdata.add(new p_penalty(-1, 0.0, 0.0, false));
                }
            } else if (o instanceof InlineLeader) {
                // Leaders are given zero width while breaking.
                pdata.add(new p_box(i,0.0));
            } else { // other InlineObject
                pdata.add(new p_box(i, o.getWidth()));
            }
        }
        // Centered text closes with stretch for its right side. Otherwise a prohibiting penalty
        // keeps the next glue from being a break, and unless the last line is justified, fill glue
        // with very large stretch lets that line stay short.
        if (usequadding == 'c') {
            pdata.add(new p_glue(-1,0.0,raggedstretch,0.0));
        } else {
            pdata.add(new p_penalty(-1,0.0, infinity,false));
            // add infinite fill-glue, if last line is not justified:
            if (basetextstate.getLastLineQuadding() != 'b')
                pdata.add(new p_glue(-1,0.0,1000000.0,0.0));
        }
        // The forced break ends every path. It is marked here up front, so the assembly loop below
        // finds a break on the last line even if an algorithm marks nothing.
        pdata.add(new p_penalty(-1,0.0,-infinity,false));
        pdata.elementAt(pdata.size()-1).setBreak(); // mark breakpoint (last element)
        
        //---------------
        // implement algorithm
        //---------------

        if (usesimple) {
            applyFirstFitAlgorithm(dbl, pdata);
        } else {
            applyOptimizingAlgorithm(dbl, pdata, olbparameters);
        }

        //---------------
        // set breakpoints and assemble displayboxes
        //---------------
        int pstep = 0; // position in vector
        int linestartindex, lineendindex, pbackstep;
        int linecnt = 0;
        double aktwidth;
        double calcedheight;
        double calcedup;
        double calceddown;
        int i;
        boolean skipthis;
        boolean glueskip;
        // Each pass assembles one line, from the element after the previous break to the next
        // marked break.
        while (pstep<pdata.size()) {
            SidelineMarker sidelinemarker = null; // only one sideline per line
            p_element p;
            InlineObject o;
            // The line starts at the first inline object referenced at or after pstep.
            linestartindex = pdata.getInlineObjectRef(pstep);
            lineendindex = linestartindex;
            glueskip=true; // skip free spaces only at the beginning
            do {
                p = pdata.elementAt(pstep++);
                if (p.getRefNum() >= 0) {
                    o = ((InlineObject)content.elementAt(p.getRefNum()));
                    if (o.getSidelineMarker()!=null) sidelinemarker = o.getSidelineMarker();
                    // Leading spaces are dropped by moving linestartindex past glue that refers to
                    // exactly the current start object; the first non-glue element ends this
                    // skipping.
                    if (p instanceof p_glue) {
                        // eat free spaces only at the beginning
                        if (glueskip && linestartindex==pdata.getInlineObjectRef(pstep-1)) {
                            linestartindex++;
                        }
                    } else glueskip=false;
                    lineendindex = p.getRefNum();
                }
            } while (!p.isBreak());
            // skip all following glues before next legal breakpoint
            // compute real lineendindex (backwards)
            for (pbackstep = pstep-1; (pdata.elementAt(pbackstep) instanceof p_glue) && (pbackstep>0) ; ) {
                pbackstep -- ;
            }
            // pbackstep has been moved back over glue that ends the line; here pstep skips the
            // glue after the break so it does not begin the next line.
            for(; (pstep<pdata.size() && pdata.elementAt(pstep) instanceof p_glue); ) {
                pstep++;
            }

            // The line ends at the last element at or before pbackstep that refers to an inline
            // object, which leaves out trailing spaces and synthetic elements.
            do {
                lineendindex = pdata.elementAt(pbackstep--).getRefNum();
            } while (lineendindex<0); 
            InlineObjectVector line = new InlineObjectVector();
            boolean haspagenumflag=false;
            double presize=baseic.min_pre_line_spacing;
            double postsize=baseic.min_post_line_spacing;
            calcedheight=0;
            calcedup=0;
            calceddown=0;
            for (i=linestartindex; i<=lineendindex; i++){
                o = (InlineObject)content.elementAt(i);
                skipthis = false;
                if (o instanceof InlineCharacter) {
                    InlineCharacter c = (InlineCharacter)o;

                    // Font ascent and descent are in thousandths of the font size, and descent is
                    // negated into a positive depth. Example: ascent 750 at 12pt gives 9pt.
                    double a = c.getTextState().getFont().LogicalFont().GetAscent()*c.getTextState().getSize()/1000; // expand to pointsize
                    double d = -c.getTextState().getFont().LogicalFont().GetDescent()*c.getTextState().getSize()/1000; // expand to pointsize
                    if (a>calcedheight) calcedheight=a;
                    if (a>calcedup) calcedup=a;
                    if (d>calceddown) calceddown=d;
                    // Hyphenation points inside the line are omitted; only one at the very end is
                    // kept and shown as the hyphen.
                    if (c.isHyphenInsert()) {
                        if (i<lineendindex) // only add trailing hyphens at the end of a line
                            skipthis = true;
                    }
                } else if (o.getHeight()>presize && o.getHeight()>calcedheight) {
                    // Non-character objects raise the line height only when taller than both the
                    // minimum pre-spacing and the current height.
                    calcedheight=o.getHeight();
                }

                if (!skipthis) {
                    line.add(o);
                    if (o instanceof InlinePageNumber)
                        haspagenumflag = true;
                }
            }
            // calc and fit pre- and postsize (precedence pre- and postsize over minimum-leading)
            if (presize<0) presize=calcedup;
            // A negative minimum spacing means the measured values are used: ascent above the
            // line, depth below it.
            if (postsize<0) postsize=calceddown;
            // A non-negative min_leading also raises the pre-spacing to at least the tallest
            // object.
            if (baseic.min_leading>=0) {
                // activate minimum-leading
                if (calcedheight>presize) presize=calcedheight; // get the biggest value
            }
            // Example: line_spacing 14 with presize 9 and postsize 3 leaves 2pt, split into 1pt
            // glue above and 1pt below the line.
            double leadingdiff = baseic.line_spacing-presize-postsize; // difference between minimum leading and real height of this line
            line.trimToSize();
            aktwidth = line.getWidth();
            // When the paragraph's last line is shorter than destwidth, it takes the last-line
            // quadding. 'x' means none is set; then justified text falls back to 'l' if the gap
            // exceeds the justify limit. This changes the usequadding field itself.
            if (lineendindex==content.size()-1 && aktwidth<destwidth) {
                // the line is short but its the last one!
                if (basetextstate.getLastLineQuadding() != 'x') {
                    usequadding = basetextstate.getLastLineQuadding();

                } else {
                    if (usequadding=='b') {
                        if ((destwidth-aktwidth)> basetextstate.getLastLineJustifyLimit()) {
                             usequadding = 'l';
                        } // else justify
                    }
                }
            }
            double extraindent = basetextstate.getStartIndent();
            // If line spacing plus pre- and post-spacing is below min_leading, the fill becomes
            // min_leading minus pre- and post-spacing instead.
            if ((presize+postsize+baseic.line_spacing) < baseic.min_leading) {
                leadingdiff = baseic.min_leading - presize - postsize;
            }            
            if (leadingdiff>0) { // "fill up" the difference between minimum leading and real height of this line
                GlueDisplayBox glue = new GlueDisplayBox(basetextstate.getWidth(), leadingdiff/2, true);
                glue.setSidelineMarker(sidelinemarker);
                dbl.append(glue); // split foreground and backgroundglue
            }
            // With hyphenation_keep set, a line ending in a hyphen cannot end a page. Hanging
            // punctuation at the line end is told to use its hanging width.
            boolean lastlinehyphenated = false;
            o = (InlineObject)content.elementAt(lineendindex);
            if (o instanceof InlineCharacter) {
                InlineCharacter c = (InlineCharacter)o;
                lastlinehyphenated = c.isHyphen();
                if (baseic.hanging_punct && c.isHanging()) {
                    c.setForceHangingWidth();
                }
            }
            boolean canbelegalpageend = true;
            if (baseic.hyphenation_keep)
                if (lastlinehyphenated) canbelegalpageend = false;
            // heuristic mode for flexthreshold
            if (compositionflexthreshold==-1000) compositionflexthreshold = calcedheight*3;

            // Once the threshold has been derived from the first line's height, the variable keeps
            // that value for the later lines of this paragraph.
            TextDisplayBox box = new TextDisplayBox(basetextstate.getWidth(), presize, canbelegalpageend, aktwidth);

            RawTextContentBox rawbox = new RawTextContentBox(presize,usequadding,destwidth,extraindent,
                    compositionmethod, compositionflexthreshold, compositionglyphspacemaxadd, line);

            // Lines without page numbers are composed now and their content boxes copied into the
            // text box.
            if (!haspagenumflag) {
                rawbox.calc();
                LinkedList rawcontent = rawbox.getResultContentBoxes();
                rawcontent.reset();
                while(rawcontent.hasMoreElements()) {
                    box.addContentBox((AnyContentBox)rawcontent.nextElement());
                }
            } else { // keep the raw box, page number references are resolved later
                box.addContentBox(rawbox);
            }
            box.setSidelineMarker(sidelinemarker);
            dbl.append(box);
            // Display boxes for a line are appended as: half the leading fill, the text line, the
            // post-spacing, and the other half of the fill.
            if (postsize>0) {
                GlueDisplayBox glue = new GlueDisplayBox(basetextstate.getWidth(), postsize, true);
                glue.setSidelineMarker(sidelinemarker);
                dbl.append(glue);
            }
            if (leadingdiff>0) { // "fill up" the difference between minimum leading and real height of this line
                GlueDisplayBox glue = new GlueDisplayBox(basetextstate.getWidth(), leadingdiff/2, true);
                glue.setSidelineMarker(sidelinemarker);
                dbl.append(glue); // split foreground and backgroundglue
            }
            linecnt++;
        }
        
        // Only text lines take part in orphan and widow control; glue boxes are skipped.
        Vector breaker = new Vector();
        Enumeration e = dbl.elements();
        while (e.hasMoreElements()) {
            DisplayBox b = (DisplayBox)e.nextElement();
            if (b instanceof TextDisplayBox) breaker.addElement(b);
        }
        // The loop stops before the last line, so its page-end setting is left as is. Example: 5
        // lines with orphan_count 2 and widow_count 2 mark lines 0 and 3 as no legal page end.
        for (i=0; i<breaker.size()-1;i++) {// orphan and widow lines are no legal pageend
          // Orphan or widow counts of 0 or 1 mark no line.
          if (i<baseic.orphan_count-1)
              ((DisplayBox)breaker.elementAt(i)).setLegalPageEnd(false);
          if (i> breaker.size()-1-baseic.widow_count)
              ((DisplayBox)breaker.elementAt(i)).setLegalPageEnd(false);
        }
        return dbl;
    }

    /**
     * Usable line width, set by makeDisplayBoxes and read by both breaking algorithms.
     */
    private double destwidth;
    /**
     * Quadding code, 'b' for justify and 'c' for centered, also 'l' or 'r'. During assembly it may
     * be replaced by the last line's quadding.
     */
    private char usequadding;
    
}

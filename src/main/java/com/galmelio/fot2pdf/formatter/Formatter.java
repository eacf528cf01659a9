/*
 * Runs as a thread that lays out a flow object tree into pages and writes them as a PDF. run opens
 * the output and sends each top-level node through ProcessFlowObject, which picks a builder by
 * element name; each builder returns a DisplayBoxList stream of glue, text, graphics, anchor and
 * page-break boxes, inline runs are gathered by fillContentByNode and laid out by
 * makeSimpleParagraph, and tables go through the inner LayoutTable. Each simple-page-sequence
 * collects its body stream and hands it to paginate, which merges glue, fills PageContainer
 * objects and appends them to the shared pages vector, numbering them with the shared pagenumcnt.
 * Links and page-number references register names in AnchorList while boxes are built;
 * resolveAnchorList then binds those names to placed anchor boxes, and only after that does
 * writepages emit each page's content and the link annotations. The pdf, pages, AnchorList and
 * pagenumcnt fields are set up in run and must exist before any builder is called.
 */
package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.formatter.attachmentmarkers.ScoreMarker;
import com.galmelio.fot2pdf.formatter.attachmentmarkers.SidelineMarker;
import com.galmelio.fot2pdf.formatter.contentboxes.AnnotationContentBox;
import com.galmelio.fot2pdf.formatter.contentboxes.AnyContentBox;
import com.galmelio.fot2pdf.formatter.contentboxes.GraphicsContentBox;
import com.galmelio.fot2pdf.formatter.contentboxes.RawTextContentBox;
import com.galmelio.fot2pdf.formatter.contentboxes.TextContentBox;
import com.galmelio.fot2pdf.formatter.displayboxes.AnchorDisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.DisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.DisplayBoxList;
import com.galmelio.fot2pdf.formatter.displayboxes.GlueDisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.GraphicsDisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.PageBreakDisplayBox;
import com.galmelio.fot2pdf.formatter.displayboxes.TextDisplayBox;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineGroup;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineLeader;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineObjectVector;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlinePageNumber;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlinePicture;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineRule;
import com.galmelio.fot2pdf.pdf.PDFlinkannotationobject;
import com.galmelio.fot2pdf.pdf.PDFoutfile;
import com.galmelio.fot2pdf.pdf.PDFpageobject;
import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.LinkedList;
import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.xml.FlowObjectTree;
import com.galmelio.fot2pdf.xml.xmlnode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/* XML to PDF
 * Formatter 
 *   - runs the formatting process
 */

public class Formatter extends Thread
{
  // private vars
  private FlowObjectTree basefot;
  /**
   * Path handed to PDFoutfile in run; nothing is written until the thread runs.
   */
  private String filename;
  /**
   * Output document, created in run. Text states, pictures and link annotations are built against
   * it, so every builder has to run after run has created it.
   */
  private PDFoutfile pdf;

  /**
   * Registers the thread in group g under the name Formatting; it only stores the tree and target
   * path, and all work happens in run.
   */
  public Formatter(ThreadGroup g, FlowObjectTree fot, String outFilename)
  {
    super(g, "Formatting");
    basefot = fot;
    filename = outFilename;
  }
  
  /**
   * Same as the other constructor but with the default thread group and name.
   */
  public Formatter(FlowObjectTree fot, String outFilename)
  {
    basefot = fot;
    filename = outFilename;
  }
      
  /**
   * PageContainer objects in final page order. paginate appends to it, writepages walks it by
   * index, and link annotations index it with a 1-based page number minus one; every added page
   * consumed one number and a dropped page gives its number back, so page n sits at element n-1.
   */
  private Vector pages=null;
  /**
   * Number the next page will get, starting at 1 in run. It carries over between page sequences,
   * and its parity decides both the odd/even header choice and whether initial-page-count inserts
   * a blank page.
   */
  private int pagenumcnt;
  
  /**
   * Reference name to link target. A link destination or page-number ref registers its name with a
   * value that is not an anchor box; resolveAnchorList swaps in the AnchorDisplayBox carrying that
   * reference, and writepages treats any value that is still not an anchor box as an external URI.
   */
  Hashtable AnchorList;

  /**
   * A prepared header or footer box plus its page filter. Each flag takes any, true or false; with
   * any other value both getters of that pair return false and the box appears on no page.
   */
  private class HeaderFooterInfo {
    private String first, front;
    private TextDisplayBox box;
    
    public HeaderFooterInfo(String dofirst, String dofront, TextDisplayBox headerbox) {
      first = dofirst;
      front = dofront;
      box = headerbox;
    }
    
    /**
     * True when the box may appear on the first page of its page sequence.
     */
    public boolean getIsFirst() {
      return first.equals("any") || first.equals("true"); 
    }

    /**
     * True when the box may appear on the later pages of its page sequence.
     */
    public boolean getIsNonFirst() {
      return first.equals("any") || first.equals("false"); 
    }
    
    /**
     * front true selects odd-numbered pages; paginate tests this against the page number that was
     * just assigned.
     */
    public boolean getIsOdd() {
      return front.equals("any") || front.equals("true"); 
    }
    
    public boolean getIsEven() {
      return front.equals("any") || front.equals("false"); 
    }
    
    /**
     * Prototype box; paginate copies it for each page before setting the page index, so the stored
     * box itself is never placed.
     */
    public TextDisplayBox getBox() {
      return box;
    }  
    
  }

  /**
   * Builds one positioned text box per node of nl for a header or footer slot and adds it, with
   * the node's first and front flags, to headersandfooterslist. Each node is laid out as a
   * paragraph with the given quadding and only its first TextDisplayBox is kept; a node that
   * yields no text box adds nothing. ic is updated by every node in turn and not copied, so later
   * nodes of the same list inherit the settings of earlier ones; paginate passes a fresh copy per
   * slot.
   */
  void makeHeaderFooter(LinkedList nl, DSSSL_InheritedCharacteristics ic, char toporbottom, char quadding, LinkedList headersandfooterslist)
  {
          Enumeration nlenum = nl.elements();
          while (nlenum.hasMoreElements()) {
              xmlnode o = (xmlnode) nlenum.nextElement();
              ic.updatebyxmlnode(o);
      
              // build textstate
              TextState ts = new TextState();
              ts.updatebyicwithpdf(ic, pdf);
              ts.simplify();
              ts.setQuadding(quadding);
      
              // The paragraph may hold glue or other boxes around the text; only the first text
              // box is used.
              DisplayBoxList dblist = makeSimpleParagraph(o, ic, ts);
      
              // take the first text box of the paragraph
              DisplayBox testbox = null;
              Enumeration enumeration = dblist.elements();
              while (testbox==null&&enumeration.hasMoreElements())
              {
                testbox = (DisplayBox) enumeration.nextElement();
                if (!(testbox instanceof TextDisplayBox)) testbox=null;
              }
              if (testbox!=null)
              {
                TextDisplayBox b = (TextDisplayBox) testbox;
                // The y given is the box top. A header sits header_margin down from the page top
                // and is then raised by the box height, e.g. page_height 842, header_margin 36 and
                // height 12 give 818; a footer sits footer_margin plus its height above the page
                // bottom. Page index 0 is replaced by paginate through setPositionPage on each
                // copy.
                if (toporbottom=='t')
                  b.setAbsolutePosition(0, ic.left_margin, ic.page_height-ic.header_margin+b.getHeight(DisplayBox.MiddleBox));
                else
                  b.setAbsolutePosition(0, ic.left_margin, ic.footer_margin+b.getHeight(DisplayBox.MiddleBox));

                // Missing attributes stay any, so an unflagged header or footer appears on every
                // page.
                String firstpageflag = "any"; // def=any
                String frontpageflag = "any"; // def=any
                String attr;

                if ((attr = o.getAttribute("first"))!=null) firstpageflag = attr;
                if ((attr = o.getAttribute("front"))!=null) frontpageflag = attr;
                headersandfooterslist.appendcheck(new HeaderFooterInfo(firstpageflag, frontpageflag, b));
              }
          }
          return;
  };
  
  /**
   * Merges each run of neighbouring competitive glue boxes into one winner and applies
   * keep-with-previous, returning a new list in the same order while the input list is emptied.
   * pop and push work at the head of a DisplayBoxList and append at its tail, so pushing a box
   * back makes it the next one read. Anchor boxes lying between glues are passed straight to the
   * output and do not stop the competition.
   */
  DisplayBoxList GlueBoxShooting(DisplayBoxList DisplayStream)
  {
    // shoot every glue but the first
    DisplayBox b, nextb;
    GlueDisplayBox b1, b2;
    // Most recent output box that may end a page or carries keep-with-next; a later
    // keep-with-previous box takes away its page-end status.
    DisplayBox lastkeepdest = null;
    DisplayBoxList CheckStream=DisplayStream;
    
    DisplayStream = new DisplayBoxList();
    while (CheckStream.size()!=0)
    {
      b = CheckStream.pop();
      if (b instanceof GlueDisplayBox)
      {
        // A non-competitive glue is emitted as it is and never absorbs its neighbours.
        while ((CheckStream.size()!=0)&&(((GlueDisplayBox)b).isNonCompetitive()==false))
        {          
          // fight glues
          nextb = CheckStream.pop();
          
          // bypass anchors for glue competition check
          while (nextb instanceof AnchorDisplayBox&&CheckStream.size()>0)
          {
            // Anchors are emitted ahead of the glue run, so the merged glue follows them in the
            // output.
            DisplayStream.append(nextb);
            nextb = CheckStream.pop();
          }

          boolean isfightingglue = nextb instanceof GlueDisplayBox;
          // A non-competitive glue ends the run just like a box that is not glue.
          if (isfightingglue) isfightingglue = (!((GlueDisplayBox) nextb).isNonCompetitive());
          // The box that ended the run goes back to the head of CheckStream so the outer loop
          // handles it next.
          if (!isfightingglue)
          {
            // no glue
            CheckStream.push(nextb);
            break;
          }
          // Higher priority wins; at equal priority the larger nominal height wins, e.g. two
          // priority-1 glues of 6 and 12 leave only the 12. When priority and nominal height both
          // match, the first glue is kept and its range narrowed to the overlap, so ranges 8..12
          // and 9..14 become 9..12. The losing glue is dropped.
          b1 = (GlueDisplayBox) b;
          b2 = (GlueDisplayBox) nextb;
          
          // When both carry force priority neither can beat the other: the second is pushed back
          // and starts its own run, so both survive.
          if (b1.hasForcePriority()&&b2.hasForcePriority())
          {
            // two glues with force priority, push #2 back for the next round
            CheckStream.push(nextb);
            break;
          }
          
          // if b1 priority > b2, b2 gone
          if ((b1.getPriority() > b2.getPriority())||((b1.getPriority() == b2.getPriority())&&(b1.getNominalHeight() > b2.getNominalHeight()))) 
            ;
          else if ((b1.getPriority() < b2.getPriority())||((b1.getPriority() == b2.getPriority())&&(b1.getNominalHeight() < b2.getNominalHeight())))
            // if b1 prio < b2, b1 gone
            b1 = b2;
          else 
          {
            // (b1 prio == b2 prio), both height must be equal (nominal)
            // generate optimum, b1 will be it
            if (b2.getMinHeight()>b1.getMinHeight()) b1.setMinHeight(b2.getMinHeight());
            if (b2.getMaxHeight()<b1.getMaxHeight()) b1.setMaxHeight(b2.getMaxHeight());           
          }

          // the winner competes with the next glue
          b = b1;
        }
      }  
      // A lone or winning glue, or any other box, is emitted here. The keep check follows the
      // append: a keep-with-previous box forbids a break at the last recorded page end, tying it
      // to what came before.
      DisplayStream.append(b);

      // fixes basic keep+break-flows
      if ((b.hasKeepWithPrevious()) && (lastkeepdest!=null))
        lastkeepdest.setLegalPageEnd(false);
      // Remember this box as the page end that a following keep-with-previous box will cancel;
      // boxes that are neither legal page ends nor keep-with-next leave the earlier target in
      // place.
      if (b.hasKeepWithNextApplied()||b.isLegalPageEnd())
        lastkeepdest = b;
    }

    return DisplayStream;
  } 
   
  /**
   * Stacks the boxes of a display stream top-down for a box or table cell and returns their total
   * height; the list passed in is emptied. Glue is merged first, then every content box of every
   * display box is shifted down by the sum of the MiddleBox heights above its box and appended to
   * contentlist, while the display boxes themselves are dropped. Example: boxes of height 12, 6
   * and 20 shift their contents by 0, 12 and 18, and the result is 38.
   */
  public double compactDisplayBoxes(DisplayBoxList DisplayStream, LinkedList contentlist)
  {
    DisplayBox b;
    double akty;
    double h;
    
    akty = 0;
    
    // give final y-values to displaybox-content entries
    DisplayStream = GlueBoxShooting(DisplayStream);
    while (DisplayStream.size()>0)
    {
      b = DisplayStream.remove();
      
      h = b.getHeight(DisplayBox.MiddleBox);

      Enumeration contentenum = b.getContentBoxes().elements();
      while (contentenum.hasMoreElements())
      {
          // this method is used for boxes & tables
          AnyContentBox ac = (AnyContentBox) contentenum.nextElement();

          // Relative y grows downward, as writepages subtracts it from the box position, so moving
          // by akty places the content below everything stacked before it.
          ac.moveby(0, akty);
          contentlist.append(ac);
      }
      akty += h;
    }

    return akty;
  }
   
  /**
   * Breaks one page sequence's display stream into pages and appends them to pages. Headers and
   * footers are prepared once per slot, glue is merged, and a blank page may be inserted for
   * initial-page-count. Each page then takes groups of boxes running up to the next legal page
   * end; a group that does not fit above the bottom margin is returned to the stream and the page
   * closes. Such pages may be balanced by stretching glue, then each box gets its final absolute
   * position, and an empty page at the end of the stream is dropped.
   */
  public void paginate(xmlnode node, DisplayBoxList DisplayStream, DSSSL_InheritedCharacteristics ic, PageHeadersAndFooters phf)
  {
    DisplayBox b;
    DisplayBoxList aktpagedisplaystream, boxgroup;
    PageContainer aktpage, fillpage;
    TextDisplayBox hfbox;
    int boxcnt;
    double akty;
    double h, wanty, GlueAdjustment;
    String attr;
    // Pages made so far in this sequence; 0 selects the first-page headers and footers.
    int localpagenumcnt; // local page counter #
    
    // groupstilltop: the group being collected is still at the page top. pagebreak: the page is
    // closed. forcedpagebreak: stays true when the page ends at the end of the stream or at an
    // explicit break, and only pages where it was cleared are balanced.
    boolean groupstilltop, pagebreak, forcedpagebreak;
    
    // Filled by the six makeHeaderFooter calls below, each given a fresh copy of ic so one slot's
    // node settings do not leak into another slot.
    LinkedList headersandfooters = new LinkedList();
    
    int i, gbcnt, anzboxes;
    
    // left header
    makeHeaderFooter(phf.left_header, ic.copy(), 't', 'l', headersandfooters);
    // center header
    makeHeaderFooter(phf.center_header, ic.copy(), 't', 'c', headersandfooters);
    // right header
    makeHeaderFooter(phf.right_header, ic.copy(), 't', 'r', headersandfooters);
    
    // left footer
    makeHeaderFooter(phf.left_footer, ic.copy(), 'b', 'l', headersandfooters);
    // center footer
    makeHeaderFooter(phf.center_footer, ic.copy(), 'b', 'c', headersandfooters);
    // right footer
    makeHeaderFooter(phf.right_footer, ic.copy(), 'b', 'r', headersandfooters);

    // do shooting of glues
    DisplayStream = GlueBoxShooting(DisplayStream);

    // do "initial-page-count@sequence"
    attr = node.getAttribute("initial-page-count");
    // Without the attribute no blank page is inserted.
    if (attr==null) attr="any";
    // pagenumcnt is the number the next page will get. even with an odd next number, or odd with
    // an even one, inserts one empty page first; e.g. next number 3 with even gives a blank page 3
    // and content from page 4.
    if ((attr.equals("even")&&(pagenumcnt%2==1))||(attr.equals("odd")&&(pagenumcnt%2==0)))
    {
      // write new (empty) page with correct orientation
      fillpage = new PageContainer(pagenumcnt++, ic.copy());
      pages.add(fillpage);
    }

    // localpagenumcnt counts pages of this sequence only, while pagenumcnt is shared by all
    // sequences.
    localpagenumcnt = 0;
    aktpage = null;
    while (DisplayStream.size()!=0)
    {
      // next sequence-page
      Status.print("...paginating...");
      // pagenumcnt is advanced at once, so inside this loop the current page's number is
      // pagenumcnt-1.
      aktpage = new PageContainer(pagenumcnt++, ic.copy());     
      // akty is the y of the next free line, starting at the top of the body area and falling as
      // boxes are taken.
      akty = ic.page_height-ic.top_margin;
      
      // put in headers&footers
      Enumeration hfenum = headersandfooters.elements();
      while (hfenum.hasMoreElements())
      {
        HeaderFooterInfo hfinfo = (HeaderFooterInfo) hfenum.nextElement();

        // The sequence's first page takes boxes flagged for the first page, later pages take those
        // flagged for non-first pages.
        if (!((localpagenumcnt==0&&hfinfo.getIsFirst())||(localpagenumcnt>0&&hfinfo.getIsNonFirst()))) continue;
        // pagenumcnt already points past this page, so an even pagenumcnt means the current page
        // is odd; e.g. on page 5 pagenumcnt is 6 and only boxes with front true or any pass.
        if (!((hfinfo.getIsOdd()&&pagenumcnt%2==0)||(hfinfo.getIsEven()&&pagenumcnt%2==1))) continue;

        // valid info found - now fill into page
        hfbox = hfinfo.getBox().copy();

        // Each page gets its own copy, set to the page index pagenumcnt-1.
        hfbox.setPositionPage(pagenumcnt-1);
        aktpage.addDisplayBox(hfbox);
      }

      // boxcnt counts content boxes taken for this page; anchors and a leading page break leave it
      // unchanged.
      boxcnt=0;
      localpagenumcnt++;
      pagebreak = false;
      // Assume the page will end at the stream end or an explicit break until the fit check below
      // shows an overflow.
      forcedpagebreak=true;
      aktpagedisplaystream = new DisplayBoxList();
      while (pagebreak==false)
      {      
        // collect the boxes up to the next legal page end into boxgroup
        boxgroup = new DisplayBoxList();
        h = 0;
        wanty = 0;        
        gbcnt = 0;
        // A group counts as being at the top only while nothing has been placed on the page yet.
        // At the top, boxes use the TopBox height, which lets leading glue and anchors take their
        // top-of-page height.
        groupstilltop = boxcnt==0;
        while (DisplayStream.size()>0)
        {
          b = DisplayStream.remove();
          boxgroup.push(b);
          // The box that closes a group, or the last box of the stream, uses its BottomBox height,
          // its height at a page end. All other boxes use TopBox at the top or MiddleBox in the
          // middle.
          if ((!(b.isLegalPageEnd()))&&(DisplayStream.size()!=0))
          {
            // get nextgoodbreak
            if (groupstilltop)
            {
              h = b.getHeight(DisplayBox.TopBox);
              // The group stays at the top only across glue and anchors, so the first real box and
              // everything after it use MiddleBox heights.
              groupstilltop = (b instanceof GlueDisplayBox)||(b instanceof AnchorDisplayBox);
            }
            else
              h = b.getHeight(DisplayBox.MiddleBox);
          }
          else
            // get page end height
            h = b.getHeight(DisplayBox.BottomBox);           
          wanty+=h;
          // The legal page end is included before the group closes, so a page can only end right
          // after such a box.
          if (b.isLegalPageEnd()) break;
        }
        // in case we have no more, set pagebreak-flag
        if (DisplayStream.size()==0) pagebreak=true;

        // check here the size of the keep-group
        if ((wanty>ic.page_height-ic.top_margin-ic.bottom_margin)&&(boxcnt==0))
        {
          // do not fill broken pages!
          // this is a user-created failure!
          Status.println("\rWARNING! Keep-contraints exceed page-dimensions! Unproper pagination!");
          while (boxgroup.size()>1) DisplayStream.push(boxgroup.pop()); // push back all elements, but the last
          // Only the group's first box is left and its height counts as zero for the fit check, so
          // it is placed whatever its size and pagination keeps moving forward.
          wanty=0;
        }

        // correct this position again
        wanty=akty-wanty;        

        // do "keep-space@page"
        if (wanty+0.1<ic.bottom_margin)
        {      
          // push boxes back
          while (boxgroup.size()>0) DisplayStream.push(boxgroup.pop());
          // add page-break
          boxgroup.push(new PageBreakDisplayBox());
          // wanty now holds where the group would end. Below the bottom margin, with 0.1 allowed
          // for rounding, the group goes back to the stream head in its original order and a
          // single page-break box takes its place, which closes the page through the boxcnt>0
          // branch below. Clearing forcedpagebreak marks the page as closed by overflow and so
          // eligible for balancing.
          forcedpagebreak=false;
        }
       
        // boxgroup was filled by pushing at its head, so it is reversed back into stream order
        // before placing.
        boxgroup.reverse();
        while (boxgroup.size()>0)
        {         
          b = boxgroup.remove();
          
          // nothing that needs breaking found, page full
          if ((b instanceof PageBreakDisplayBox)&&(boxcnt>0))
          {
            // An overflow or explicit page break on a page that already has content closes it; the
            // break box itself is not placed.
            pagebreak=true;
            continue;
          }
          
          // A break at the top of an empty page drops boxcnt to -1, so after the increment below
          // it is 0 again: the box is still placed with its MiddleBox height, but the next box is
          // treated as the first on the page.
          if ((b instanceof PageBreakDisplayBox)&&(boxcnt==0))
            // we do not support 2 consecutive page-breaks, so get rid of it!
            boxcnt--;
          
          // The first content box uses its TopBox height, later ones MiddleBox.
          if (boxcnt++==0)
          {
            h = b.getHeight(DisplayBox.TopBox);
          }
          else
          {
            h = b.getHeight(DisplayBox.MiddleBox);
          }

          // do conditional break
          if ((b instanceof GlueDisplayBox)&&(boxcnt==1)&&(h==0))
          {
            // forget the element
            boxcnt--;
            // Leading glue whose top-of-page height is zero is discarded and the count restored,
            // so the following box becomes the page's first.
            b = null;
          }

          // anchors do not count as page content
          if (b instanceof AnchorDisplayBox)
          {
            // An anchor is placed but not counted, so the next box still gets its TopBox height;
            // an anchor that came first has already used its own TopBox height.
            boxcnt--;
          }

          if (b!=null)
          {
            // akty falls by the height used for the fit; final positions are worked out again
            // during unpacking below.
            aktpagedisplaystream.append(b);
            akty-=h;
          }
        }
      }
      
      // do balanced page
      GlueAdjustment = 0;
      // anzboxes counts every placed box, anchors and a leading page break included.
      anzboxes = aktpagedisplaystream.size();
            
      // Only pages closed by overflow are stretched; the last page of a sequence and pages ended
      // by an explicit break keep their natural spacing.
      if ((FormatterParameters.getBalancePagesFlag())&&(!(forcedpagebreak)))
      {
        Enumeration pageboxes = aktpagedisplaystream.elements();
      
        double normheight=0;
        double stretchsum=0;
        for (i=0;i<anzboxes;i++)
        {
          b = (DisplayBox) pageboxes.nextElement();
          // Heights here use TopBox for the first box and BottomBox for the last, matching the two
          // page ends.
          if (i==0) h = b.getHeight(DisplayBox.TopBox); // 1st elem
          else if (i==anzboxes-1) h = b.getHeight(DisplayBox.BottomBox); // last elem
          else h = b.getHeight(DisplayBox.MiddleBox); // a normal one ;-)
          
          normheight+=h;
          if (b instanceof GlueDisplayBox)
          {
            // A glue's stretch is how far its maximum exceeds the height it is using here.
            stretchsum+=((GlueDisplayBox) b).getMaxHeight()-h;
          }
        }     

        wanty=ic.page_height-ic.top_margin-ic.bottom_margin;
        // Balancing needs the natural height plus stretch to reach the full body height; e.g. body
        // 700, natural 650 and stretch 100 give an adjustment of 0.5, so every glue grows by half
        // its stretch.
        if (normheight+stretchsum < wanty) 
          Status.println("\rWARNING! Page "+(pagenumcnt-1)+" could not be balanced due to lacking stretchability!");
        else
          GlueAdjustment = (wanty-normheight)/stretchsum;
      }
      
      // Positions are laid out again from the top of the body.
      akty=ic.page_height-ic.top_margin;
      boxcnt=0;
      
      // do the unpacking
      while (aktpagedisplaystream.size()>0)
      {
        b = aktpagedisplaystream.remove();
        // Each box's y is its top edge on the page with index pagenumcnt-1; x stays 0 because
        // writepages adds the left margin and each content box's own x.
        b.setAbsolutePosition(pagenumcnt-1, 0, akty);
        aktpage.addDisplayBox(b);
        
        // Unlike the fill loop, this count includes anchors, so an anchor first on the page takes
        // the TopBox height and the next box MiddleBox.
        if (boxcnt++==0) h = b.getHeight(DisplayBox.TopBox); // 1st elem
        else h = b.getHeight(DisplayBox.MiddleBox); // a normal one ;-)

        // After its natural height, a glue also moves the following boxes down by GlueAdjustment
        // times its stretch; without balancing the adjustment is 0 and nothing is added.
        akty-=h;
        
        // do manually glue balancing, overwrite with height
        if ((b instanceof GlueDisplayBox)&&(GlueAdjustment!=0))
          akty-= GlueAdjustment*(((GlueDisplayBox) b).getMaxHeight()-h);
      }
      
      // this trashs empty pages on the top
      if (DisplayStream.size()==0&&boxcnt==0) 
      {
        // The number is given back so that page numbers and positions in pages stay in step;
        // headers and footers put on this page are discarded with it.
        pagenumcnt--;
        ; // do not write empty page
      }
      else
        pages.add(aktpage);
    }
  }

  // write out pages built before
  public void writepages()
  {
    // Turns every PageContainer into a PDF page, in order. For each display box, raw text is
    // expanded with the real page number, sideline marks are applied, and the content boxes become
    // PDF operators: text goes into one BT/ET block with relative moves, graphics into q/cm/Q
    // groups placed ahead of the text. Link annotations are collected and written after all pages
    // exist, because their destinations may lie on later pages.
    System.gc();
    
    DisplayBox b=null;
    LinkedList aktcontent=null;
    PDFpageobject aktpage;
    StringBuffer textcontentstring=null, restcontentstring=null;
    TextState lasttextstate;        
    double lasttextbox_xpos, lasttextbox_ypos;
    PageContainer sourcepage;              
    DSSSL_InheritedCharacteristics ic;
    double aktx,akty,h;
    int boxcnt;
    
    // Annotations from every page, written once all page objects are known.
    LinkedList pageannotations = new LinkedList();

    aktpage=null;
    aktx=0;akty=0;    
    lasttextbox_xpos=0; lasttextbox_ypos=0;
    
    for (int i=0;i<pages.size();i++)
    {
    Status.print("\rWriting PDF, page "+(i+1)+"...");

    sourcepage = (PageContainer) pages.elementAt(i);
    ic = sourcepage.getic();
    aktpage = new PDFpageobject(pdf, ic.page_width, ic.page_height);
    // Kept on the container so link destinations can find this page's PDF object after its boxes
    // are cleared.
    sourcepage.setPDFobject(aktpage);

    aktx=ic.left_margin;
    akty=ic.page_height-ic.top_margin;
    // Text positions are tracked from the origin of the BT block, so they restart at 0 for each
    // page.
    lasttextbox_xpos=0; lasttextbox_ypos=0;
    
    // drawable part
    textcontentstring = new StringBuffer("");
    restcontentstring = new StringBuffer(""); 
    
    // null makes the first text box of the page write its full text state; later boxes write only
    // what changed.
    lasttextstate = null;
    boxcnt=0;
    
    Enumeration enumeration = sourcepage.elements();
    while (enumeration.hasMoreElements())
    {
      b = (DisplayBox) enumeration.nextElement();
      if (boxcnt++==0) h = b.getHeight(DisplayBox.TopBox); // 1st elem
      else h = b.getHeight(DisplayBox.MiddleBox); // a normal one ;-)
      
      // Boxes carry absolute tops set by paginate or makeHeaderFooter; content box offsets are
      // applied relative to this y.
      akty = b.getAbsolutePositionY();

          LinkedList newcontent;
          aktcontent = b.getContentBoxes();
          // The list is walked with its own cursor so raw text boxes can be replaced in place.
          aktcontent.reset();
          AnyContentBox box=null;
          while (aktcontent.hasMoreElements())
          {
              box = (AnyContentBox) aktcontent.currentElement();
              if (box instanceof RawTextContentBox) {
                  // replace the raw text by its calculated content boxes
                  RawTextContentBox rtcb = (RawTextContentBox) box;
                  // The raw box is removed and its calculated boxes are inserted at the cursor;
                  // resetting then restarts from the head, so boxes already handled are stepped
                  // over again and the loop ends once a full pass meets no raw text box.
                  aktcontent.remove();
                  // replacepagenums gets this page's number i+1 and the AnchorList, which
                  // resolveAnchorList has already bound to placed anchors.
                  rtcb.replacepagenums(i+1, AnchorList);
                  rtcb.calc();
                  newcontent = rtcb.getResultContentBoxes();
                  newcontent.reset();
                  while (newcontent.hasMoreElements()) {
                      aktcontent.insert(newcontent.nextElement());
                  } aktcontent.reset();
              } else
                  aktcontent.nextElement();
          }

           // apply sidelining to the completed displaybox
           if (b.getSidelineMarker()!=null) b.getSidelineMarker().apply(b);

      // Sideline marks were applied just above, after raw text had been expanded, so they see the
      // box's final content.
      Enumeration contentenum = b.getContentBoxes().elements();
      while (contentenum.hasMoreElements())            
        {
      	AnyContentBox ac = (AnyContentBox) contentenum.nextElement();
                    
        if (ac instanceof TextContentBox)
        {
          TextContentBox tc = (TextContentBox) ac;          

          // Text state goes out before each text box: complete for the first on the page,
          // otherwise only the differences from the previous box's end state.
          if (lasttextstate==null)
            textcontentstring.append(tc.getStartTextState().getString());
          else
            // get only delta-paramchanges
            textcontentstring.append(tc.getStartTextState().getDiffString(lasttextstate));

          double lastx=lasttextbox_xpos;
          double lasty=lasttextbox_ypos;

          // PDF Td moves relative to the previous text position, so the delta is written; e.g. a
          // box at (72, 700) followed by one at (72, 686) writes 0 -14 Td.
          lasttextbox_xpos=aktx+tc.getRelativePositionX();
          lasttextbox_ypos=akty-tc.getRelativePositionY();
          textcontentstring.append(GenericTools.round3(lasttextbox_xpos-lastx)+" "+GenericTools.round3(lasttextbox_ypos-lasty)+" "+"Td "+tc.getString()+"\r\n");
          lasttextstate=tc.getEndTextState();
        }
        if (ac instanceof GraphicsContentBox)
        {
          // Each graphic is drawn in its own saved graphics state, translated by a cm matrix to
          // its absolute position, so its operators work from a local origin.
          GraphicsContentBox gc = (GraphicsContentBox) ac;
                    restcontentstring.append("q 1 0 0 1 "+GenericTools.round3(aktx+ac.getRelativePositionX())+" "+GenericTools.round3(akty-ac.getRelativePositionY())+" cm "+gc.getGraphicsString()+" Q\r\n");
        }

        if (ac instanceof AnnotationContentBox)
        {
          AnnotationContentBox annotation = (AnnotationContentBox) ac;
          // Absolute coordinates are stored on the annotation for the rectangle written at the
          // end.
          annotation.setX(aktx+ac.getRelativePositionX());
          annotation.setY(akty-ac.getRelativePositionY());

          // The PDF link object is created now, tied to this page.
          annotation.setPDFobject(new PDFlinkannotationobject(pdf, aktpage));

          pageannotations.append(annotation);
        }

        // Resources listed by each content box are added to the page it is drawn on.
        Iterator resiterator = ac.resourcesset.iterator();
        while (resiterator.hasNext()) aktpage.AddResource(resiterator.next());

        }
        akty-=h;
      }
        
      // now do the strings
      if (textcontentstring.length()!=0)
      {
        // Graphics come first in the stream so text is painted over them; a page with only
        // graphics gets no text block.
        if (restcontentstring.length()!=0)
          aktpage.AddContent(restcontentstring+"\r\n"+"BT"+"\r\n"+textcontentstring+"ET"+"\r\n");
        else
          aktpage.AddContent("BT"+"\r\n"+textcontentstring+"ET");
      } else if (textcontentstring.length()==0&&restcontentstring.length()!=0)
  	      aktpage.AddContent(restcontentstring.toString());
    
      // output page
          aktpage.write();
          // Boxes are released after the page is written; the container and its PDF object stay
          // for link destinations.
          sourcepage.clearBoxes();

      System.gc();
  }

  Status.print("\rWriting document-wide annotations...");

  Enumeration annotenum = pageannotations.elements();
  while (annotenum.hasMoreElements()) {
      AnnotationContentBox annotation = (AnnotationContentBox) annotenum.nextElement();
      PDFlinkannotationobject o = annotation.getPDFobject();
      // The stored point is the lower-left corner; the rectangle extends up and right by the
      // annotation's size.
      o.setRectangle(annotation.getX(),annotation.getY(),annotation.getX()+annotation.getWidth(),annotation.getY()+annotation.getHeight());
      // Page references are 1-based and index pages directly; other link targets are looked up in
      // AnchorList.
      if (annotation.isPageRef()) o.setDestination(((PageContainer) pages.elementAt(annotation.getPageRef()-1)).getPDFobject(), 0);
      else {
          Object anchordest = AnchorList.get(annotation.getLinkRef());
          // A name that no placed anchor carries is written as a URI.
          if ((anchordest == null) || (!(anchordest instanceof AnchorDisplayBox)))
              o.setURI(annotation.getLinkRef());
          else {
              AnchorDisplayBox anchor = (AnchorDisplayBox) anchordest;
              // Internal links jump to the anchor's page at the anchor's y.
              o.setDestination(((PageContainer) pages.elementAt(anchor.getPositionPage()-1)).getPDFobject(), anchor.getAbsolutePositionY());
          }
      }
      o.write();
  }

  Status.print("\rPDF written.");
  }

  // resolves all the anchors that are referenced by links
  public void resolveAnchorList()
  {
    // Replaces the registered value of each referenced name in AnchorList with the
    // AnchorDisplayBox carrying it, scanning pages in order; anchors no link or page-number names
    // are left out, and when two anchors share a name the later one wins. It has to run after
    // pagination, since only placed anchors know their page.
    AnchorDisplayBox a=null;
    PageContainer page;
    int j=0;

    DisplayBox b;
    while (j<pages.size())
    {
    page = (PageContainer) pages.elementAt(j++);
    Enumeration enumeration = page.elements();

    while (enumeration.hasMoreElements())
      {
      b = (DisplayBox) enumeration.nextElement();
      if (b instanceof AnchorDisplayBox)
        {
          a = (AnchorDisplayBox) b;
          if (AnchorList.containsKey(a.getReference()))
            AnchorList.put(a.getReference(), a);
        }
    }      
  }
  }  
  
  /**
   * One level of the inline traversal in fillContentByNode: the node being read, the ic and ts in
   * force inside it, and innernode, the last child element handed back to the caller, so that the
   * next call can resume right after it. Its ic and ts are updated in place by each call.
   */
  private class inobjectstatus
  {
    public xmlnode node;
    public DSSSL_InheritedCharacteristics ic;
    public TextState ts;
    
    // last node "reached"
    public xmlnode innernode;
    
    public inobjectstatus (xmlnode a, DSSSL_InheritedCharacteristics b, TextState c, xmlnode d)
    {
      node = a; ic = b; ts = c; innernode = d;
    }
  }
  
  /**
   * Reads the children of the node on top of statestack, adding inline content to ov, until it
   * meets a child that needs separate handling; that child is recorded as the frame's innernode
   * and returned. sequence, link, sideline and score children also push a new frame with adjusted
   * characteristics before returning, so the caller's next call descends into them. null means the
   * top frame's node has no children left, and the caller pops it.
   */
  private xmlnode fillContentByNode(InlineObjectVector ov, Stack statestack)
  {
    xmlnode o = ((inobjectstatus) statestack.peek()).node;
    DSSSL_InheritedCharacteristics ic = ((inobjectstatus) statestack.peek()).ic;
    TextState ts = ((inobjectstatus) statestack.peek()).ts;
    xmlnode startwithnode = ((inobjectstatus) statestack.peek()).innernode;
    // The frame's ic and ts absorb the node's own settings; each repeated call applies the same
    // node again.
    ic.updatebyxmlnode(o);
    ts.updatebyicwithpdf(ic, pdf);

    xmlnode e;
    // reset restarts the child cursor, so resuming relies on walking forward to innernode.
    o.reset();
    if (startwithnode!=null)
    {
      // skip forward to the node reached last time
      e = null;
      // Children are skipped until the recorded element is passed, compared by identity; the next
      // read is the child after it.
      do
      {
        // get right to next element-node
        if (o.peekElement() instanceof xmlnode) e=(xmlnode) o.nextElement();
        else o.nextElement();
      }
      while (e!=startwithnode);
    }
    
    while (o.hasNext())
    {
    // get right to next element-node
    if (!(o.peekElement() instanceof xmlnode))
    {
      // Plain strings directly under the node are skipped; if one is the last child the node
      // counts as finished.
      o.nextElement();
      if (!o.hasNext()) return null;
    }
            
    e = (xmlnode) o.nextElement();

    if (e.getName().equals("text"))
    {
                // Each string chunk of the text element becomes inline text in the current ts.
                e.reset();
                // a SAX parser may deliver one text in several chunks
        while (e.hasNext())
        ov.add((String) e.nextElement(), ts);
    }
    if (e.getName().equals("line-field"))
      {
      // Copies keep the field's own settings from reaching the content that follows it.
      ov.add(makeLineField(e, ic.copy(), ts.copy()));
    }

    if (e.getName().equals("leader"))
    {
      // The leader's fill pattern is its own content, built as pure inline objects.
      InlineObjectVector leaderdata = makeContents(e, ic.copy(), ts.copy());

        // align-leader defaults to true; any value other than true turns alignment off.
        boolean alignflag = true;
      String str;
        if ((str = e.getAttribute("align-leader"))!=null) alignflag = str.equals("true");

      InlineLeader newleader;

        // A length attribute fixes the leader's size; otherwise it is sized by its minimum repeat
        // count, default 1.
        if ((str = e.getAttribute("length"))!=null)
        {
        double wantlen = DSSSL_ParsedAttributes.readlen(str);
          newleader = new InlineLeader(wantlen, alignflag, leaderdata);
        }
        else {
        int minrepeat=1;
          if ((str = e.getAttribute("min-leader-repeat"))!=null) minrepeat = DSSSL_ParsedAttributes.readint(str);
          newleader = new InlineLeader(minrepeat, alignflag, leaderdata);
      }
        // A leader inside a link carries the link target.
        newleader.setLinkRef(ts.getLinkRef());
        ov.add(newleader);
    }

    if (e.getName().equals("page-number"))
    {
                String ref = e.getAttribute("ref");
                // Without ref the object shows the current page number; with ref the name is
                // registered in AnchorList so resolveAnchorList binds it to the placed anchor.
                if (ref == null)
        ov.add(new InlinePageNumber(ts));
                else
                {
                    // The anchor is looked up with those of the links.
                    AnchorList.put(ref, "");
                    ov.add(new InlinePageNumber(ref,ts));
                }
    }
    
    // A paragraph break ends the current inline run; makeSimpleParagraph closes the paragraph and
    // the next call resumes after it.
    if (e.getName().equals("paragraph-break"))
    {
      ((inobjectstatus) statestack.peek()).innernode=e;
      return e;
    }

    // Display-level children end the inline run and are built by makeSimpleParagraph.
    if ((e.getName().equals("paragraph"))||(e.getName().equals("display-group"))||(e.getName().equals("table"))||(e.getName().equals("box")))
    {
      ((inobjectstatus) statestack.peek()).innernode=e;
      return e;
    }
    
    if (e.getName().equals("rule"))
    {
      // formalism check
      boolean displayit=false;
      String attr;
      // A rule with horizontal or vertical orientation is a displayed rule; without one, or with
      // another value, it is drawn inline at the full box width.
      if ((attr = e.getAttribute("orientation"))!=null) displayit = (attr.equals("horizontal"))||(attr.equals("vertical"));
      
      if (displayit)
      {
        ((inobjectstatus) statestack.peek()).innernode=e;
        return e;
      }
      else
        ov.add(new InlineRule(ic.getFullBoxWidth(), ts.getSize(), e, ic.copy()));
    }

    if (e.getName().equals("external-graphic"))
    {
      // formalism check
      boolean displayit=false;
      String attr;
      // Only display true makes a displayed graphic; otherwise the picture is sized and placed as
      // an inline object.
      if ((attr = e.getAttribute("display"))!=null) displayit = (attr.equals("true"));

      if (displayit)
      {
        ((inobjectstatus) statestack.peek()).innernode=e;
        return e;
      }
      else
        ov.add(new InlinePicture(ic.getFullBoxWidth(), ts.getSize(), e, ic.copy(), pdf));
    }

    if (e.getName().equals("sequence"))
    {
      // process sequence childs
      ((inobjectstatus) statestack.peek()).innernode=e;
      // A sequence only opens a new frame with copies of ic and ts; its children join the same
      // inline run.
      statestack.push(new inobjectstatus(e, ic.copy(), ts.copy(), null));
      return e;
    }

    // Anchors are handed back so makeSimpleParagraph can emit an AnchorDisplayBox; the inline run
    // continues afterwards.
    if (e.getName().equals("a"))
    {
      ((inobjectstatus) statestack.peek()).innernode=e;
      return e;
    }
    
    if (e.getName().equals("link"))
    {

      DSSSL_InheritedCharacteristics newic = ic.copy();

      String ref;
      if ((ref = e.getAttribute("destination"))!=null)
      {
        // The destination goes into the new frame's ic, so content inside the link carries it, and
        // is registered in AnchorList for resolving.
        newic.internal_linkdestination = ref;
        AnchorList.put(newic.internal_linkdestination, "");
      }

     ((inobjectstatus) statestack.peek()).innernode=e;
      statestack.push(new inobjectstatus(e, newic, ts.copy(), null));
      return e;
    }

    if (e.getName().equals("sideline"))
    {
       DSSSL_InheritedCharacteristics newic = ic.copy();
       // The marker is stored in the ic used for the sideline's content.
       newic.internal_sideline = new SidelineMarker(e);
       newic.updatebyxmlnode(e);
       ((inobjectstatus) statestack.peek()).innernode=e;
      statestack.push(new inobjectstatus(e, newic, ts.copy(), null));
      return e;
    }
    
    if (e.getName().equals("score"))
    {
      DSSSL_InheritedCharacteristics newic = ic.copy();
      // The score marker is built from copies taken before the score node's own settings are
      // applied.
      newic.internal_score = new ScoreMarker(e, ic.copy(), ts.copy());
      newic.updatebyxmlnode(e);
     ((inobjectstatus) statestack.peek()).innernode=e;
      statestack.push(new inobjectstatus(e, newic, ts.copy(), null));
      return e;
    }

    }
    
    // All children read: the top frame is finished.
    return null;
  }

  /**
   * Builds the inline objects of an element whose content has to stay inline, such as a leader's
   * pattern. A single fillContentByNode call is made, so reading stops at the first child it hands
   * back, whether a displayed object, an anchor, or a sequence, link, sideline or score, and the
   * warning names that child.
   */
  InlineObjectVector makeContents(xmlnode o, DSSSL_InheritedCharacteristics ic, TextState ts)
  {
    ic.updatebyxmlnode(o);
    ts.updatebyicwithpdf(ic, pdf);
    ts.simplify();

    InlineObjectVector ov = new InlineObjectVector();
    
    Stack statestack = new Stack();
    
    statestack.push(new inobjectstatus(o, ic.copy(), ts.copy(), null));

    xmlnode endnode = fillContentByNode(ov, statestack);
    
    ov.CheckWhitespaceTreatment(ic);
    
    if (endnode!=null) Status.println("\rWARNING! Pure InlineObject \""+o.getName()+"\" contains displayed object (\""+endnode.getName()+"\")! Check DSSSL-Script!");
    return ov;
  }
  
  /**
   * Returns PDF stroke operators for a rule of length linelen from (x, y), drawn as line_repeat
   * parallel strokes of line_thickness spaced line_sep apart; orientation h draws rightwards, any
   * other value downwards. aligning c centres the stack on the reference line, e puts it above a
   * horizontal or left of a vertical line, and any other letter puts it below or to the right,
   * with the first stroke's edge on the line. Example: thickness 1, sep 2, repeat 2, centred,
   * horizontal: step 3, height 4, strokes at y+1.5 and y-1.5.
   */
  public static String makeAlignedLineDrawStringXY(DSSSL_InheritedCharacteristics ic, double x, double y, double linelen, char orientation, char aligning)
  {
    StringBuffer s;

      // TODO: line styles currently not supported
      s = new StringBuffer(ic.line_thickness+" w");
      if (ic.line_cap.equals("butt")) s.append(" 0 J");
      if (ic.line_cap.equals("round")) s.append(" 1 J");
      if (ic.line_cap.equals("square")) s.append(" 2 J");
      // 0 0 0 RG is the PDF default black, so the colour operator is written only for another
      // colour.
      if (!(ic.getColorString().equals("0 0 0 "))) s.append(" "+ic.getColorString()+"RG");

      int i = ic.line_repeat;
    double step = ic.line_thickness+ic.line_sep; // from one stroke to the next
    // Thickness of the whole stack of strokes, from outer edge to outer edge.
    double height = ic.line_thickness+(ic.line_repeat-1)*step;

    // A stroke is centred on its path, so starting half a thickness in puts its edge on the
    // reference line.
    double moveval = ic.line_thickness/2;

    if (aligning=='c') moveval -= height/2; // centered
    if (aligning=='e') moveval-=height;

    // --i>=0 draws line_repeat strokes, the last index first; a repeat of 0 or less draws none and
    // leaves only the style operators.
    if (orientation=='h')
  {
      while (--i>=0) s.append(" "+GenericTools.round3(x)+" "+GenericTools.round3(y-moveval-step*i)+" m "+GenericTools.round3(x+linelen)+" "+GenericTools.round3(y-moveval-step*i)+" l S");
  }
  else
    {
      while (--i>=0) s.append(" "+GenericTools.round3(x+moveval+step*i)+" "+GenericTools.round3(y)+" m "+GenericTools.round3(x+moveval+step*i)+" "+GenericTools.round3(y-linelen)+" l S");
    }

    return s.toString();
  }

    /**
     * Same drawing at the origin, for content that is positioned by its GraphicsContentBox.
     */
    public static String makeAlignedLineDrawString(DSSSL_InheritedCharacteristics ic, double linelen, char orientation, char aligning)
  {
      return makeAlignedLineDrawStringXY(ic, 0, 0, linelen, orientation, aligning);
  }

  /**
   * Centred rule at the origin, as used for displayed rules.
   */
  public static String makeLineDrawString(DSSSL_InheritedCharacteristics ic, double linelen, char orientation)
  {
    return makeAlignedLineDrawString(ic, linelen, orientation, 'c');
  }

  /**
   * Lays the line-field's content out as a paragraph and wraps its first text box in an
   * InlineGroup of field_width; content wider than the field widens the group to the content and
   * forces a line break after it. Example: field 100, content 60 and field_align center shift the
   * content 20 right, end shifts it 40. Without a text box the group is empty, field_width wide
   * and 0 high.
   */
  InlineGroup makeLineField(xmlnode o, DSSSL_InheritedCharacteristics ic, TextState ts)
  {
    ic.updatebyxmlnode(o);
    ts.updatebyicwithpdf(ic, pdf);
    ts.simplify();

    // build displaybox
    // sizing info directly @display_box
    // put in content inline object
    
    DisplayBoxList dblist = makeSimpleParagraph(o, ic, ts);
    double fieldlen = ic.field_width;
    double fieldheight = 0;

    // take the first text box of the paragraph
    DisplayBox testbox = null;
    Enumeration enumeration = dblist.elements();
    while (testbox==null&&enumeration.hasMoreElements())
    {
        testbox = (DisplayBox) enumeration.nextElement();
        if (!(testbox instanceof TextDisplayBox)) testbox=null;
    }
    if (testbox!=null)
    {
      TextDisplayBox b = (TextDisplayBox) testbox;
      boolean needbreak=false;
      if (b.getCalcedWidth()>fieldlen)
      {
        // content is wider than the field
        fieldlen = b.getCalcedWidth();
        needbreak=true;
      }
            
      fieldheight = b.getHeight(DisplayBox.MiddleBox);
      InlineGroup g = new InlineGroup(fieldlen, fieldheight);
      
      double moveval = 0;
      if (ic.field_align.equals("center")) moveval = (fieldlen-b.getCalcedWidth())/2;
      if (ic.field_align.equals("end")) moveval = fieldlen-b.getCalcedWidth();

      Enumeration e = b.getContentBoxes().elements();
            while (e.hasMoreElements())
            {
                AnyContentBox e2 = (AnyContentBox) e.nextElement();
                e2.moveby(moveval, 0);
                g.addContent(e2);
            } if (needbreak) g.setForceBreakAfter(true);

            // The group keeps the link target so the field can act as a link.
            g.setLinkRef(ts.getLinkRef());

            return g;
    }
    else
    {
      InlineGroup g = new InlineGroup(fieldlen, fieldheight);
      g.setLinkRef(ts.getLinkRef());
      return g;
    }
  }
  
  /**
   * Page-break box; paginate ends the page when it meets one on a page with content.
   */
  public DisplayBox makePageBreak()
  {
      // Display this to ask the page-layouter to fill up the page
      return new PageBreakDisplayBox();
  }
  
  /**
   * Glue or a page break to go before a displayed object. break_before wins outright and no space
   * is added. Otherwise a nonzero space_before_length becomes a glue with its nominal, minimum and
   * maximum heights, conditional flag and either force priority or a numeric priority, which
   * GlueBoxShooting uses when neighbouring glues compete. A zero length gives an empty list.
   */
  public DisplayBoxList makeConditionalSpaceBefore(DSSSL_DisplayNics d)
  {
    DisplayBoxList localstream = new DisplayBoxList();
    
    if (d.break_before) {
        localstream.append(makePageBreak());
        return localstream;
    }

    if (d.space_before_length!=0)
    {
      GlueDisplayBox b = new GlueDisplayBox(0,d.space_before_length, d.space_before_min, d.space_before_max);
      b.setConditional(d.space_before_conditional);

      if (d.space_before_priority_force)
        b.setForcePriority();
      else
        b.setPriority(d.space_before_priority); // priority by system

      localstream.append(b);
    }
    
    return localstream;
  }

  /**
   * Reads the display characteristics of the node itself before building the space.
   */
  public DisplayBoxList makeConditionalSpaceBefore(xmlnode o)
  {
        DSSSL_DisplayNics d = new DSSSL_DisplayNics();
        d.updatebyxmlnode(o);

        return makeConditionalSpaceBefore(d);
  }
  
  /**
   * Mirror of makeConditionalSpaceBefore for the space after, with break_after taking the place of
   * the space.
   */
  public DisplayBoxList makeConditionalSpaceAfter(DSSSL_DisplayNics d)
  {
    DisplayBoxList localstream = new DisplayBoxList();

    if (d.break_after) {
        localstream.append(makePageBreak());
        return localstream;
    }
            
    if (d.space_after_length!=0)
    {
      GlueDisplayBox b = new GlueDisplayBox(0,d.space_after_length, d.space_after_min, d.space_after_max);
      b.setConditional(d.space_after_conditional);
      if (d.space_after_priority_force)
        b.setForcePriority();
      else
        b.setPriority(d.space_after_priority); // priority by system

      localstream.append(b);
    }
    
    return localstream;
  }

  public DisplayBoxList makeConditionalSpaceAfter(xmlnode o)
  {
        DSSSL_DisplayNics d = new DSSSL_DisplayNics();
        d.updatebyxmlnode(o);

        return makeConditionalSpaceAfter(d);
  }

  /**
   * Collects a table's columns, cells and borders while parseRow walks the table node, then lays
   * it out row by row in makeDisplayBoxes. Column and row numbers are 1-based: index 0 of each
   * vector is an unused slot created by the constructors, and asking for a higher number appends
   * slots until it exists. maxrows is the largest row number requested, which sets how many rows
   * are produced.
   */
  class LayoutTable
  {
    int maxrows;
    double maxwidth;

    /**
     * One border side: presence, priority against the neighbouring cell or table border, alignment
     * to the grid line, and the line settings taken from its node.
     */
    class LayoutTableBorder {
        DSSSL_InheritedCharacteristics baseic;

        int priority;
        char align; // centered on line(s) is default
        boolean present;
        boolean omitatbreak;

        /**
         * A border that is never drawn; its priority is 0 and it has no line settings.
         */
        public LayoutTableBorder() { present = false; } // 1 kind of no-border

        public LayoutTableBorder(xmlnode o, DSSSL_InheritedCharacteristics ic)
        {
            // The ic passed in is changed by the border node and kept, so each caller hands over
            // its own copy.
            baseic = ic;
            baseic.updatebyxmlnode(o);

            // defaults
            priority = 0;
            align = 'c';
            present = true;
            omitatbreak = false;

            String attr;

            // Defaults are priority 0, centred, present and not omitted; border-alignment start or
            // end moves the line, any other value keeps it centred.
            if ((attr = o.getAttribute("border-priority")) != null)
                                priority = DSSSL_ParsedAttributes.readint(attr);
                        if ((attr = o.getAttribute("border-alignment")) != null) {
                                if (attr.equals("start")) align = 's';
                                if (attr.equals("end")) align = 'e';
                        }
                        if ((attr = o.getAttribute("border-present")) != null)
                                present = attr.equals("true");
                        if ((attr = o.getAttribute("border-omit-at-break")) != null)
                                omitatbreak = attr.equals("true");
        }

        /**
         * whereto h draws along x, v downward from y; an absent border adds nothing. The trailing
         * space separates operator groups when strings are joined.
         */
        String drawit(double x, double y, double len, char whereto) {
            if (!present) return "";
            return makeAlignedLineDrawStringXY(baseic, x, y, len, whereto, align)+" ";
        }

        /**
         * Compares only alignment, presence, omit flag, thickness and repeat count; used to detect
         * conflicting borders of equal priority.
         */
        boolean equals(LayoutTableBorder other) {
            return (align == other.align) && (present == other.present) && (omitatbreak == other.omitatbreak) &&
                   (baseic.line_thickness == other.baseic.line_thickness) && (baseic.line_repeat == other.baseic.line_repeat);
        }
    }

    LayoutTableBorder b_top = new LayoutTableBorder(), b_bottom = new LayoutTableBorder(), b_left = new LayoutTableBorder(), b_right = new LayoutTableBorder();

    void setBorderTop(LayoutTableBorder b) {
        b_top = b;
    }

    void setBorderBottom(LayoutTableBorder b) {
        b_bottom = b;
    }

    void setBorderLeft(LayoutTableBorder b) {
        b_left = b;
    }

    void setBorderRight(LayoutTableBorder b) {
        b_right = b;
    }

    /**
     * Chooses the border drawn between two candidates. second wins when it is present and its
     * priority is at least first's, except at equal priority with first also present, where first
     * wins and an error is logged if they differ; otherwise first is returned, even an absent one.
     * Example: a present cell border of priority 2 beats a table border of 1, while an absent
     * default cell border of 0 yields to a present table border of 0.
     */
    LayoutTableBorder fightBorders(LayoutTableBorder first, LayoutTableBorder second) {
        if ((first.priority<=second.priority)&&(second.present==true))
        {
            if ((first.priority>=second.priority)&&(first.present==true))
            {
                // identical priority, both present
                if (!first.equals(second))
                    Status.println("\rERROR! Table-borders with identical priority but different content found!");
                return first;
            }
            return second;
        }
        return first;
    }

    /**
     * One cell slot: its table-cell node and ic, and the four borders from table-cell border
     * children.
     */
    class TableRow {
        LayoutTableBorder cb_top, cb_bottom, cb_left, cb_right;

        xmlnode contentnode = null;
        DSSSL_InheritedCharacteristics contentic;

        TableRow() {
            // All four sides share one not-present border object. This is harmless as long as
            // borders are only replaced, never changed.
            // start with a non-present border on every side
            cb_top = cb_bottom = cb_left = cb_right = new LayoutTableBorder();
        }

        /**
         * Only border children are read here; the cell content is laid out later from contentnode.
         */
        public void setContent(xmlnode o, DSSSL_InheritedCharacteristics ic)
        {
            contentnode = o;
            contentic = ic;

            o.reset();
            while (o.hasNext())
            {
                xmlnode aktnode = (xmlnode) o.nextElement();

                if (aktnode.getName().equals("table-cell.before-row-border"))
                    setCellBorderTop(new LayoutTableBorder(aktnode, ic.copy()));

                if (aktnode.getName().equals("table-cell.after-row-border"))
                    setCellBorderBottom(new LayoutTableBorder(aktnode, ic.copy()));

                if (aktnode.getName().equals("table-cell.before-column-border"))
                    setCellBorderLeft(new LayoutTableBorder(aktnode, ic.copy()));

                if (aktnode.getName().equals("table-cell.after-column-border"))
                    setCellBorderRight(new LayoutTableBorder(aktnode, ic.copy()));

            }
        }

        void setCellBorderTop(LayoutTableBorder b) {
            cb_top = b;
        }

        void setCellBorderBottom(LayoutTableBorder b) {
            cb_bottom = b;
        }

        void setCellBorderLeft(LayoutTableBorder b) {
            cb_left = b;
        }

        void setCellBorderRight(LayoutTableBorder b) {
            cb_right = b;
        }
    }

    /**
     * One column: its width, 0 meaning not given, and its cell slots indexed by row number.
     */
    class TableColumn
    {
      double width;
      Vector rows; // TableRow[]
    int anzrows;

    /**
     * The slot added at index 0 is left out of the count, so numbering starts at 1.
     */
    TableColumn() {
      width=0;
        rows = new Vector(10);
        addRow();
        anzrows=0;
    }

    void addRow() {
        rows.addElement(new TableRow());
        anzrows++;
    }

    /**
     * Appends slots up to row x and records x in the table's maxrows.
     */
    TableRow row(int x) {
        while (x>anzrows) addRow(); // ensure row exists
        if (x>maxrows) maxrows=x;
        return (TableRow) rows.elementAt(x);
    }
    }

    Vector columns; // TableColumn[]
    int anzcolumns;

      DSSSL_InheritedCharacteristics tableic;

    public LayoutTable(DSSSL_InheritedCharacteristics ic)
    {
        // The table's ic gives the available width, start indent and alignment.
        tableic = ic;
        columns = new Vector(5);
        addColumn();
        anzcolumns=0;
        maxrows=0;
        maxwidth=0;
    }

    public void setMaxWidth(double w) {
        maxwidth = w;
    }

    public void addColumn()
    {
        columns.addElement(new TableColumn());
        anzcolumns++;
    }

    // -> number
    public TableColumn col(int x)
    {
        ensureColumn(x);
        return (TableColumn) columns.elementAt(x);
    }

    // -> number-x, row
    public TableRow row(int x, int y)
    {
        ensureColumn(x);
        return ((TableColumn)columns.elementAt(x)).row(y);
    }

    // ensures a column exists
    public void ensureColumn(int no)
    {
        while (no>anzcolumns) addColumn();
    }

    public void setColumn(int no, double w)
    {
        ensureColumn(no);
        col(no).width = w;
    }

    // what = node<table-cell> which contains the content
    public void setContent(xmlnode what, DSSSL_InheritedCharacteristics ic, int wantcol, int wantrow) {
        ensureColumn(wantcol);
        row(wantcol, wantrow).setContent(what, ic);
    }

    /**
     * Produces one DisplayBox per row, with anchors from cell contents placed before the row
     * holding them. Columns without width share what remains of the table width equally; each cell
     * is laid out with ProcessFlowObjectChildren inside its column less the cell margins and
     * stacked with compactDisplayBoxes, and the row takes the height of its tallest cell. Cell
     * borders are then chosen against neighbouring cells or the table's own borders and added as
     * one graphics content box per row.
     */
    public DisplayBoxList makeDisplayBoxes()
    {
      // build displayboxes
    DisplayBoxList localstream = new DisplayBoxList();
      int i,j, mscan, multi;
      DisplayBox rowbox=null;
      LinkedList contentboxes;
      double boxheight, maxheight;
      double localy;
      double xpos;

      // calc points for the columns
      double totalwidth = (maxwidth>0)?maxwidth:tableic.getIndentedBoxWidth();
      double sumwidth = 0;
      int emptycol = 0;
      multi=1;

      // find 1 width-ommiter
      for (i=1;i<=anzcolumns;i++)
      {
        // Example: table width 400 with columns of 100, unset and unset gives the two unset ones
        // 150 each; a single unset column takes the whole remainder.
        if (col(i).width==0)
        {
            if (emptycol==0)
                emptycol=i;
            else {
                Status.println("WARNING! Multiple table-columns without width! No proper auto-width implemented!");
                multi++;
            }
        }
        sumwidth+=col(i).width;
      }

      // An over-full table is still laid out with the given widths.
      if (sumwidth>totalwidth+0.1)
      {
        Status.println("ERROR! Table with impossible widths found!");
      }

      if (emptycol!=0) {
          if (multi!=1) {
              // if we got multiple, we put them all to the same width
              double setwidth = (totalwidth-sumwidth)/multi;
              for (mscan=1;mscan<=anzcolumns;mscan++)
                  if (col(mscan).width==0)
                      col(mscan).width = setwidth;
              sumwidth=totalwidth;
          } else {
              col(emptycol).width = totalwidth-sumwidth;
              sumwidth=totalwidth;
          }
      }

      double startxpos;

      startxpos = tableic.start_indent;
      // sumwidth is the final table width here, used to align the table within the indented box.
      if (tableic.display_alignment.equals("end"))
          startxpos += tableic.getIndentedBoxWidth()-sumwidth;
      if (tableic.display_alignment.equals("center"))
          startxpos += (tableic.getIndentedBoxWidth()-sumwidth)/2;

      for (j=1;j<=maxrows;j++)
        {
        // output a displaybox with its content and max-height from above
        rowbox = new DisplayBox(tableic.getFullBoxWidth(), 0, true);

        DisplayBoxList contentdisplayboxes;

        maxheight = 0; // get maximum
        xpos=startxpos;

                // build the boxes
        for (i=1;i<=anzcolumns;i++)
        {
          if (row(i, j).contentnode!=null)
          {
            // shrink basic box-vars to zero, then correct our internal margins
            DSSSL_InheritedCharacteristics ic = row(i, j).contentic.copy();

            // sanify indent
            ic.start_indent=0;
            ic.first_line_start_indent=0;
            ic.last_line_end_indent=0;
            ic.end_indent=0;

            ic.left_margin = ic.cell_before_column_margin;
              // With these margins, page_width minus both margins equals the column width less the
              // two cell margins; e.g. column 150 with cell margins 4 and 4 leaves 142.
              ic.right_margin = ic.page_width-col(i).width+ic.cell_after_column_margin;

            // do uniq. flowobjects
            contentdisplayboxes = ProcessFlowObjectChildren(row(i, j).contentnode, ic.copy());        
            // anchors in the cell go before the row, as before a box
            localstream.append(Formatter.filterAnchorBoxes(contentdisplayboxes));

            contentboxes = new LinkedList();
            // compactDisplayBoxes returns the stacked height and empties the cell's list, leaving
            // the shifted content boxes in contentboxes.
            boxheight = compactDisplayBoxes(contentdisplayboxes, contentboxes); // get a pos-fixed list

            Enumeration e = contentboxes.elements();
            while (e.hasMoreElements())
            {
                AnyContentBox cb = (AnyContentBox) e.nextElement();
                // Content moves right to the column start plus the before-column margin and down
                // by the before-row margin.
                cb.moveby(xpos+ic.cell_before_column_margin, ic.cell_before_row_margin);
                rowbox.addContentBox(cb);
            }
                        
              // Cell height includes both row margins; e.g. margins 2 and 3 around 40 of content
              // give 45.
              localy = ic.cell_after_row_margin+boxheight+ic.cell_before_row_margin;
              if (localy > maxheight) maxheight = localy;
            contentboxes = null;
            ic = null;
          }
            
          xpos+=col(i).width;
        }

        rowbox.setHeight(maxheight);

        xpos=startxpos;

        String s; LayoutTableBorder border;
        s = "";

        for (i=1;i<=anzcolumns;i++)
        {
          // Top and left borders are drawn only on the first row and column; every other edge is
          // drawn as the right or bottom edge of the cell before it, after fighting the
          // neighbour's opposite border.
          if (j==1) { // draw top borders in the 1st row
              border = fightBorders(row(i,j).cb_top, b_top);
              s+= border.drawit(xpos, 0, col(i).width, 'h');
          }

          if (i==1) { // draw left borders in the 1st cell of this row
              border = fightBorders(row(i,j).cb_left, b_left);
              s+= border.drawit(xpos, 0, maxheight, 'v');
          }

          // Between cells the right border fights the next cell's left border; at the last column
          // it fights the table's right border.
          border = fightBorders(row(i,j).cb_right, (i!=anzcolumns)?row(i+1, j).cb_left:b_right);
          s+= border.drawit(xpos+col(i).width, 0, maxheight, 'v');

          // always draw bottom border
          border = fightBorders(row(i,j).cb_bottom, (j!=maxrows)?row(i, j+1).cb_top:b_bottom);
          // Drawn at -maxheight because y falls downward from the row's top.
          s+= border.drawit(xpos, -maxheight, col(i).width, 'h');

          xpos+=col(i).width;
        }

        // now add the borders of the cells in the row
        if (!s.equals(""))
            rowbox.addContentBox(new GraphicsContentBox(s));

        localstream.append(rowbox);
        }

        if (rowbox!=null) rowbox.setLegalPageEnd(true); // only the last row is a legal page end

        return localstream;
    }
    
    /**
     * Walks the children of a table or table-row node and fills the table: table border children
     * set the outer borders, table-column sets widths, table-cell stores content at the current
     * row, and anchors are appended straight to localstream, so they precede the table rows.
     * sequence and link recurse with an adjusted ic; table-row advances the row number and
     * recurses into the row. aktrow is passed by value, so each table-row met at this level
     * advances it for the cells inside that row.
     */
    void parseRow(DisplayBoxList localstream, xmlnode o, DSSSL_InheritedCharacteristics ic, int aktrow)
    {
        o.reset();
        while (o.hasNext())
        {
            xmlnode aktnode = (xmlnode) o.nextElement();

            if (aktnode.getName().equals("table.before-row-border"))
                setBorderTop(new LayoutTableBorder(aktnode, ic.copy()));

            if (aktnode.getName().equals("table.after-row-border"))
                setBorderBottom(new LayoutTableBorder(aktnode, ic.copy()));

            if (aktnode.getName().equals("table.before-column-border"))
                setBorderLeft(new LayoutTableBorder(aktnode, ic.copy()));

            if (aktnode.getName().equals("table.after-column-border"))
                setBorderRight(new LayoutTableBorder(aktnode, ic.copy()));

            if (aktnode.getName().equals("sequence"))
            {
                 // inform ic
                DSSSL_InheritedCharacteristics ic2 = ic.copy();
                ic2.updatebyxmlnode(aktnode);
                 parseRow(localstream, aktnode, ic2, aktrow);
            }

            if (aktnode.getName().equals("a"))
            localstream.append(new AnchorDisplayBox(aktnode.getAttribute("name")));

            if (aktnode.getName().equals("link"))
            {
                DSSSL_InheritedCharacteristics newic = ic.copy();
                String ref = aktnode.getAttribute("destination");
                if (ref != null)
                {
                  newic.internal_linkdestination = ref;
                  AnchorList.put(newic.internal_linkdestination, "");
                }
                parseRow(localstream, aktnode, newic, aktrow);
            }

            if (aktnode.getName().equals("table-column"))
            {
                // column-number defaults to 1 and width to 0, meaning width not given.
                int colno = 1;
                double colwidth = 0;

                String attr;
                if ((attr = aktnode.getAttribute("column-number"))!=null)
                    colno = DSSSL_ParsedAttributes.readint(attr);

                if ((attr = aktnode.getAttribute("width"))!=null)
                    colwidth = DSSSL_ParsedAttributes.readlen(attr);

                // pass to col
                setColumn(colno, colwidth);
            }

            if (aktnode.getName().equals("table-row"))
            {
                // inc row
                aktrow++;
                // do the row
                parseRow(localstream, aktnode, ic.copy(), aktrow);
            }

            if (aktnode.getName().equals("table-cell"))
            {
                // get column #, put in column[#]
                int colno = 1;

                String attr;
                // A cell without column-number goes to column 1.
                if ((attr = aktnode.getAttribute("column-number"))!=null)
                    colno = DSSSL_ParsedAttributes.readint(attr);

                // pass to col
                setContent(aktnode, ic.copy(), colno, aktrow);
            }
        }
    }

    /**
     * The whole table is parsed first, so widths and maxrows are known, then the row boxes are
     * appended after any anchors parseRow emitted.
     */
    public void parseAndAppendDisplayBoxes(DisplayBoxList localstream, xmlnode o, DSSSL_InheritedCharacteristics ic)
    {
        parseRow(localstream, o, ic, 0);
        localstream.append(makeDisplayBoxes());
    }
}

  /**
   * Turns the inline content of o into display boxes. fillContentByNode gathers inline objects
   * into ov across nested frames; each time it hands back a display-level child or paragraph
   * break, or finishes the outermost frame, the gathered objects become a LayoutParagraph, a new
   * vector is started, and the child is built by its own method with the ic of the current frame.
   * An a child only adds an AnchorDisplayBox without closing the paragraph, so the anchor lands
   * before the paragraph text that surrounds it.
   */
  public DisplayBoxList makeSimpleParagraph(xmlnode o, DSSSL_InheritedCharacteristics ic, TextState ts)
  {
    DisplayBoxList localstream = new DisplayBoxList();
    
    // make paragraph object
    Stack statestack = new Stack();    
    statestack.push(new inobjectstatus(o, ic.copy(), ts.copy(), null));
    
    xmlnode curnode = null;
    InlineObjectVector ov = new InlineObjectVector();
    
    do
    {
      curnode = fillContentByNode(ov, statestack);
      
      ov.CheckWhitespaceTreatment(ic);
      
      // don't return finish-nodes
      if (curnode==null) statestack.pop();
      
      // check if we don't have something that needs to be separately displayed
      if ((curnode==null&&statestack.empty())||
        (
          curnode!=null&&(
            (curnode.getName().equals("external-graphic"))
            ||(curnode.getName().equals("rule"))
            ||(curnode.getName().equals("table"))
            ||(curnode.getName().equals("display-group"))
            ||(curnode.getName().equals("box"))
            ||(curnode.getName().equals("paragraph"))
            ||(curnode.getName().equals("paragraph-break"))
          )
        )
      )
      {
        // The paragraph uses the ic and ts given to this method; settings of inner frames travel
        // with the inline objects, which were added with each frame's ts.
        LayoutParagraph p = new LayoutParagraph(ic.copy(), ts.copy(), ov);
        
        localstream.append(p.makeDisplayBoxes());
        // start a new inline object vector for the following content
        ov = new InlineObjectVector();
      }

      if (curnode!=null)
      {
        DSSSL_InheritedCharacteristics useic;
        // curnode was recorded on the current top frame, so its ic is the one in force where the
        // child appears; for a sequence, link, sideline or score it is the new frame, and nothing
        // is built here.
        useic = ((inobjectstatus) statestack.peek()).ic.copy();
      
        if (curnode.getName().equals("a"))
            localstream.append(new AnchorDisplayBox(curnode.getAttribute("name")));

        if (curnode.getName().equals("external-graphic")) 
          localstream.append(makeDisplayedGraphic(curnode, useic));
        if (curnode.getName().equals("rule")) 
          localstream.append(makeDisplayedRule(curnode, useic));
        if (curnode.getName().equals("paragraph")) 
          localstream.append(makeDisplayedParagraph(curnode, useic));
        if (curnode.getName().equals("display-group"))
          localstream.append(makeDisplayGroup(curnode, useic));
        if (curnode.getName().equals("table"))
          localstream.append(makeTable(curnode, useic));
        if (curnode.getName().equals("box"))
          localstream.append(makeBox(curnode, useic));
      }
      
    } while (curnode!=null||(!statestack.empty()));

    // Reached once the last frame has been popped and fillContentByNode has returned null.
    return localstream;
  }  
  
  /**
   * Builds a displayed rule as one graphics box between its space-before and space-after glue.
   * Horizontal is the default; a horizontal rule without length spans the indented box width, a
   * vertical one needs an explicit length, and an unknown orientation yields an empty list with a
   * warning. The box's cross size is the height of the stroke stack, and the drawing is shifted
   * inside the box by display-alignment; e.g. indented width 400, length 100 and center add 150 to
   * start_indent.
   */
  public DisplayBoxList makeDisplayedRule(xmlnode o, DSSSL_InheritedCharacteristics ic)
  {
    DisplayBoxList localstream = new DisplayBoxList();
    
    ic.updatebyxmlnode(o);

    // get the parameters, calc the absolute values
    int orientation = 0; // horizontal is default

    String attr;
    if ((attr = o.getAttribute("orientation"))!=null)
    {
      if (attr.equals("horizontal"))
        orientation = 0;
      else if (attr.equals("vertical"))
        orientation = 1;
      else
      {
        Status.println("\rWARNING! Displayed rule has abnormal orientation: "+attr);
        return localstream;
      }
    }

    double len=0;
    if (orientation==0) len = ic.getIndentedBoxWidth(); // len will be totalwidth
    
    // get arguments
    if ((attr = o.getAttribute("length"))!=null)
    {
      len = DSSSL_ParsedAttributes.readlen(attr);
    }
    else
    {
      if (orientation==1)
      {
        Status.println("\rWARNING! Vertical rule without length found?!");
        return localstream;
      }
    }

    double boxwidth = len;
    // e.g. thickness 1, repeat 2 and sep 2 give 1 + 1*3 = 4.
    double boxheight = ic.line_thickness + (ic.line_repeat-1)*(ic.line_thickness+ic.line_sep);

    char ochar='h';
    if (orientation==1)
    {
      boxwidth = boxheight;
      boxheight = len;
      ochar='v';
    }
    
    String s = makeLineDrawString(ic, len, ochar);
    GraphicsContentBox gcb = new GraphicsContentBox(s);
      
    // set horizontal align inside box
    double max_x = ic.getIndentedBoxWidth();

    double indent = ic.start_indent;
    if (ic.display_alignment.equals("end"))
      indent += max_x-boxwidth;
    if (ic.display_alignment.equals("center"))
      indent += (max_x-boxwidth)/2;
      
    gcb.moveby(indent, 0);
    
    localstream.append(makeConditionalSpaceBefore(o)); // do this 1st, before any other!
    localstream.append(new GraphicsDisplayBox(ic.getFullBoxWidth(), boxheight, gcb));
    localstream.append(makeConditionalSpaceAfter(o)); // again as last object in group!

    applyKeeps(o, localstream);
    
    return localstream;
  }

  /**
   * Places an external graphic as a box of its own, sized by InlinePicture from the indented width
   * and the body height and shifted by display-alignment. Inside a link it also adds an annotation
   * over the picture.
   */
  public DisplayBoxList makeDisplayedGraphic(xmlnode o, DSSSL_InheritedCharacteristics ic)
  {
    DisplayBoxList localstream = new DisplayBoxList();

    ic.updatebyxmlnode(o);
    double max_x = ic.getIndentedBoxWidth();
    double max_y = ic.page_height-ic.top_margin-ic.bottom_margin;
    
    // build inlinepicture & get graphics
    InlinePicture ip = new InlinePicture(max_x, max_y, o, ic, pdf);        
    double dest_x = ip.getWidth();
    double dest_y = ip.getHeight();

    GraphicsContentBox contentbox = ip.getContent();
    double indent = ic.start_indent;
    if (ic.display_alignment.equals("end"))
      indent += max_x-dest_x;
    if (ic.display_alignment.equals("center"))
      indent += (max_x-dest_x)/2;
    contentbox.moveby(indent, 0);
    // 1 elem box
    localstream.append(makeConditionalSpaceBefore(o));
        
    // The box is as wide as the indented width and as high as the picture; the picture's
    // horizontal place comes from indent.
    GraphicsDisplayBox gdb= new GraphicsDisplayBox(max_x, dest_y, contentbox);
    // writepages takes the annotation point as its lower-left corner and grows the rectangle
    // upward, so the point is moved down by the picture height to cover the picture.
    if (!ic.internal_linkdestination.equals("")) { AnnotationContentBox ac = new AnnotationContentBox(0, dest_x, dest_y, ic.internal_linkdestination); ac.moveby(indent, dest_y); gdb.addContentBox(ac); }
    localstream.append(gdb);
        
    localstream.append(makeConditionalSpaceAfter(o));
    applyKeeps(o, localstream);    

    return localstream;
  }
  
  /**
   * Applies the paragraph's settings, builds a fresh TextState from them, and wraps the inline
   * content in space-before and space-after glue and keeps.
   */
  public DisplayBoxList makeDisplayedParagraph(xmlnode o, DSSSL_InheritedCharacteristics ic)
  {
    DisplayBoxList localstream = new DisplayBoxList();
    
    ic.updatebyxmlnode(o);
                    
    // build textstate
    TextState ts = new TextState();
    ts.updatebyicwithpdf(ic, pdf);
    
    localstream.append(makeConditionalSpaceBefore(o));
    
    localstream.append(makeSimpleParagraph(o,ic, ts));
    
    localstream.append(makeConditionalSpaceAfter(o));
    
    applyKeeps(o, localstream);
    
    return localstream;
  }

  /**
   * A table wrapped in its spacing; table-width limits the width the columns may share.
   */
  public DisplayBoxList makeTable(xmlnode o, DSSSL_InheritedCharacteristics ic)
  {
    DisplayBoxList localstream = new DisplayBoxList();
    ic.updatebyxmlnode(o);

    // table w/ layout-rows
    LayoutTable table = new LayoutTable(ic);

    String attr;
    if ((attr = o.getAttribute("table-width"))!=null)
          table.setMaxWidth(DSSSL_ParsedAttributes.readlen(attr));
                      
    localstream.append(makeConditionalSpaceBefore(o));
    
    table.parseAndAppendDisplayBoxes(localstream, o, ic.copy());        

    localstream.append(makeConditionalSpaceAfter(o));
        
    applyKeeps(o, localstream);
    
    return localstream;
  }

    /**
     * Returns the anchor boxes of inlist in order in a new list; inlist keeps them too.
     */
    public static DisplayBoxList filterAnchorBoxes(DisplayBoxList inlist) {
        DisplayBoxList anchordisplayboxes = new DisplayBoxList();
        Enumeration e = inlist.elements();
        while (e.hasMoreElements()) {
            DisplayBox b = (DisplayBox) e.nextElement();
            if (b instanceof AnchorDisplayBox)
                anchordisplayboxes.append(b);
        }
        return anchordisplayboxes;
    }

  /**
   * Lays out the children of a box flow object in a nested stack, then wraps them in one
   * DisplayBox of the indented width and the stacked height, with a rectangle drawn first for
   * border and/or background. Anchors from inside go before the box so pagination and
   * resolveAnchorList still see them. No keep rules are applied here.
   */
  public DisplayBoxList makeBox(xmlnode o, DSSSL_InheritedCharacteristics ic)
  {
    ic.updatebyxmlnode(o);

    // Taken before the margins change, so it is the width inside the original indents.
    double boxwidth = ic.getIndentedBoxWidth();

    // move the margins by the indents for the box content
    ic.left_margin+=ic.start_indent;
    ic.right_margin+=ic.end_indent;

    DisplayBoxList contentdisplayboxes;
    DisplayBoxList anchordisplayboxes;
    LinkedList contentboxes;
    double boxheight;

    contentdisplayboxes = ProcessFlowObjectChildren(o, ic.copy());

        anchordisplayboxes = filterAnchorBoxes(contentdisplayboxes);

        contentboxes = new LinkedList();
        boxheight = compactDisplayBoxes(contentdisplayboxes, contentboxes); // get a pos-fixed list

        Enumeration e = contentboxes.elements();
        while (e.hasMoreElements())
        {
            AnyContentBox e2 = (AnyContentBox) e.nextElement();
            // Content boxes are shifted right by start_indent, the same shift as the rectangle.
            e2.moveby(ic.start_indent, 0);
        }

    // build basic box
    DisplayBox boxbox = new DisplayBox(boxwidth, boxheight, true);
    
    // box_type border strokes, background fills, both does both; any other value also leads to a
    // fill.
    boolean hasborder = ic.box_type.equals("border")||ic.box_type.equals("both");
    boolean hasbackground = ic.box_type.equals("background")||ic.box_type.equals("both");    
    StringBuffer s;

    s= new StringBuffer(ic.line_thickness+" w");

      // TODO: line styles currently not supported
      if (ic.line_cap.equals("butt")) s.append(" 0 J");
      if (ic.line_cap.equals("round")) s.append(" 1 J");
      if (ic.line_cap.equals("square")) s.append(" 2 J");
      if (!(ic.getColorString().equals("0 0 0 "))) s.append(" "+ic.getColorString()+"RG");
      // The fill colour is likewise written only when it differs from 0 0 0.
      if (!(ic.getBackgroundColorString().equals("0 0 0 "))) s.append(" "+ic.getBackgroundColorString()+"rg");

      // The rectangle starts at the box's top-left and has a negative height, so it extends down
      // by boxheight.
      s.append(" 0 0 "+GenericTools.round3(boxwidth)+" "+GenericTools.round3(-boxheight)+" re ");

      // B fills and strokes, S only strokes, f only fills.
      if (hasborder&&hasbackground) s.append("B");
      else if (hasborder) s.append("S");
      else s.append("f");

    GraphicsContentBox gcb = new GraphicsContentBox(s.toString());
    gcb.moveby(ic.start_indent,0);
    // Added before the content so the rectangle is drawn under it.
    boxbox.addContentBox(gcb);
    
    e = contentboxes.elements();
        while (e.hasMoreElements()) boxbox.addContentBox((AnyContentBox) e.nextElement());

    // append final box to localstream

    DisplayBoxList localstream = new DisplayBoxList();

    localstream.append(makeConditionalSpaceBefore(o));
    localstream.append(anchordisplayboxes); // put in anchor-elements before the box
    localstream.append(boxbox);
    localstream.append(makeConditionalSpaceAfter(o));

    return localstream;
  }

        /**
         * Applies the keep settings of o to the boxes it produced. keep true or page clears every
         * legal page end except the last one in the list, so the group can only be broken after
         * its end; e.g. A, B and C with A and C legal leave only C. keep-with-next clears every
         * page end and marks every box, which GlueBoxShooting reads; keep-with-previous marks only
         * the first box, whose predecessor then loses its page-end status in GlueBoxShooting.
         */
        private void applyKeeps(xmlnode o, DisplayBoxList l) {
                DSSSL_DisplayNics d = new DSSSL_DisplayNics();
                d.updatebyxmlnode(o);

                String attr;
                if (((attr = o.getAttribute("keep"))!=null)&&((attr.equals("true")||(attr.equals("page")))))
                {
                  Enumeration e = l.elements();
                  DisplayBox b,lastlegalbox=null;
                  while (e.hasMoreElements())
                  {
                    b = (DisplayBox) e.nextElement();
                    if (b.isLegalPageEnd()) lastlegalbox=b;
                    b.setLegalPageEnd(false);
                  }
                  if (lastlegalbox!=null) lastlegalbox.setLegalPageEnd(true);
                }

                if (((attr = o.getAttribute("keep-with-next"))!=null)&&(attr.equals("true")))
                {
                  Enumeration e=l.elements();
                  while (e.hasMoreElements())
                  { DisplayBox b = (DisplayBox) e.nextElement();
                    b.setLegalPageEnd(false);
                    b.setKeepWithNextApplied(true);
                  }
                }

                if (((attr = o.getAttribute("keep-with-previous"))!=null)&&(attr.equals("true")))
                {
                  Enumeration e=l.elements();
                  if (e.hasMoreElements())
                  { DisplayBox b = (DisplayBox) e.nextElement();
                    b.setKeepWithPrevious(true);
                  }
                }
        }

  /**
   * Children are built as flow objects with a copy of the group's ic, between space glue, and the
   * group's keeps then apply to the whole result, spacing included.
   */
  public DisplayBoxList makeDisplayGroup(xmlnode o, DSSSL_InheritedCharacteristics ic)
  {
    DisplayBoxList localstream = new DisplayBoxList();
    
    ic.updatebyxmlnode(o);
    
    localstream.append(makeConditionalSpaceBefore(o));
    localstream.append(ProcessFlowObjectChildren(o, ic.copy()));
    localstream.append(makeConditionalSpaceAfter(o));
    
    applyKeeps(o, localstream);

    return localstream;
  }
  
  /**
   * Separates the six header and footer slots from the body of a simple-page-sequence, builds the
   * body as a display stream and paginates it. Body children are built with the sequence's ic
   * after its own settings; header and footer nodes are kept as nodes and built by paginate.
   * Non-element children are skipped.
   */
  private void makeSimplePageSequence(xmlnode node, DSSSL_InheritedCharacteristics ic)
  {
    DisplayBoxList localstream = new DisplayBoxList();

    ic.updatebyxmlnode(node);
    PageHeadersAndFooters phf = new PageHeadersAndFooters();

    // collect headers/footers, generate page content from everything else
    node.reset();
    while (node.hasNext())
    {
      if (node.peekElement() instanceof xmlnode)
        {
            xmlnode e = (xmlnode) node.nextElement();

            if (e.getName().equals("simple-page-sequence.left-header"))
                phf.left_header.append(e);
            else if (e.getName().equals("simple-page-sequence.center-header"))
                phf.center_header.append(e);
            else if (e.getName().equals("simple-page-sequence.right-header"))
                phf.right_header.append(e);
            else if (e.getName().equals("simple-page-sequence.left-footer"))
                  phf.left_footer.append(e);
            else if (e.getName().equals("simple-page-sequence.center-footer"))
                phf.center_footer.append(e);
            else if (e.getName().equals("simple-page-sequence.right-footer"))
                phf.right_footer.append(e);
            else
                localstream.append(ProcessFlowObject(e, ic));
        }
        else
            node.nextElement();
     }

     // release as much mem as you can now
    System.gc();

    // output/generate paginated stream        
    paginate(node, localstream, ic, phf);
  }
 
  /**
   * Builds one flow object according to its element name and returns its display boxes; a
   * simple-page-sequence adds pages directly and returns an empty list. Builders get copies of ic
   * so their updates stay local. Unknown names give a warning and no boxes.
   */
  private DisplayBoxList ProcessFlowObject(xmlnode aktnode, DSSSL_InheritedCharacteristics ic)
  {      
    // Progress percent is the node's count against the tree total, skipped when the total is zero.
    if (basefot.getSumCount()>0) Status.print("\rProcessing FlowObjectTree..."+((aktnode.getNodeCount()*100)/basefot.getSumCount())+"%");
        
    DisplayBoxList localstream = new DisplayBoxList();

    if (aktnode.getName().equals("simple-page-sequence")) 
      makeSimplePageSequence(aktnode, ic.copy());
    
    else
    {
      // no page sequence
      if (aktnode.getName().equals("display-group"))
        localstream.append(makeDisplayGroup(aktnode, ic.copy()));
      else if (aktnode.getName().equals("box"))
        localstream.append(makeBox(aktnode, ic.copy()));
      else if (aktnode.getName().equals("table"))
        localstream.append(makeTable(aktnode, ic.copy()));
      else if (aktnode.getName().equals("paragraph"))
        localstream.append(makeDisplayedParagraph(aktnode, ic.copy()));
      else if (aktnode.getName().equals("rule"))
        localstream.append(makeDisplayedRule(aktnode, ic.copy()));
      else if (aktnode.getName().equals("external-graphic"))
        localstream.append(makeDisplayedGraphic(aktnode, ic.copy()));
      else if (aktnode.getName().equals("sequence"))
      {
         // inform ic
         DSSSL_InheritedCharacteristics ic2 = ic.copy();
         ic2.updatebyxmlnode(aktnode);
         localstream.append(ProcessFlowObjectChildren(aktnode, ic2));
      }
      
      // table layout specifics (ignore, already done in makeTable + subfunctions)
      else if (aktnode.getName().equals("table-cell.before-row-border"))
      {}
      else if (aktnode.getName().equals("table-cell.after-row-border"))
      {}
      else if (aktnode.getName().equals("table-cell.before-column-border"))
      {}
      else if (aktnode.getName().equals("table-cell.after-column-border"))
      {}
      
      // simple text-stuff
  else if (aktnode.getName().equals("a"))
    {
      // Anchors outside paragraphs become boxes on their own, so pagination gives them a page.
      localstream.append(new AnchorDisplayBox(aktnode.getAttribute("name")));
    }
  else if (aktnode.getName().equals("link"))
    {
      DSSSL_InheritedCharacteristics newic = ic.copy();
      String ref = aktnode.getAttribute("destination");
      if (ref != null)
      {
        newic.internal_linkdestination = ref;
        // The destination is registered so resolveAnchorList will look for a matching anchor.
        AnchorList.put(newic.internal_linkdestination, "");
      }
      localstream.append(ProcessFlowObjectChildren(aktnode, newic));
    }
  else if (aktnode.getName().equals("sideline")||aktnode.getName().equals("score"))
  {
     // newic takes the node's settings for the children; the score marker is built from an
     // unchanged copy of ic and a TextState made from it.
     DSSSL_InheritedCharacteristics newic = ic.copy();

     newic.updatebyxmlnode(aktnode);

    if (aktnode.getName().equals("sideline"))
      newic.internal_sideline = new SidelineMarker(aktnode);
    else
    {
       DSSSL_InheritedCharacteristics sic = ic.copy();
      TextState ts = new TextState();
      ts.updatebyicwithpdf(sic, pdf);
       newic.internal_score = new ScoreMarker(aktnode, sic, ts);
    }

    aktnode.reset();
    while (aktnode.hasNext())
    {
     xmlnode e = (xmlnode) aktnode.nextElement();
     // Every child is built with the same newic; the builders work on copies of it.
     localstream.append(ProcessFlowObject(e, newic));
    }
  }
      else
      {
        Status.println("\rWARNING! Unsupported FlowObject '"+aktnode.getName()+"' skipped!");
      }
    }

    // need this to clean up/reduce memory usage
    aktnode.clear();
    return localstream;
  }

  /**
   * Builds every element child of startnode in order, each with its own copy of ic so one
   * sibling's settings never reach the next; strings at this level are skipped.
   */
  private DisplayBoxList ProcessFlowObjectChildren(xmlnode startnode, DSSSL_InheritedCharacteristics ic)
  {
    // process all contained element nodes
    DisplayBoxList localstream = new DisplayBoxList();
    startnode.reset();

    while (startnode.hasNext())
        {
      if (startnode.peekElement() instanceof xmlnode)
      {
        xmlnode e = (xmlnode) startnode.nextElement();
    localstream.append(ProcessFlowObject(e, ic.copy()));
      }
      else
      {
        startnode.nextElement();
      }
    }
    
    return localstream;
  }

  /**
   * Prints the tree below aktnode through Status, indenting by level spaces, with element names as
   * tags and string children as content lines.
   */
  private void OutputNode(xmlnode aktnode, int level)
  {
    String prefixpart = "";
    for (int i=0; i<level; i++) prefixpart=prefixpart+" ";
    Status.print(prefixpart+"<"+aktnode.getName()+">");
    Status.print("\n");
    aktnode.reset();
    while (aktnode.hasNext())
    {
      if (aktnode.peekElement() instanceof xmlnode)
        OutputNode((xmlnode) aktnode.nextElement(), level+1);
      else
        Status.println(prefixpart+"content follows..."+((String) aktnode.nextElement()));
    }
    Status.print(prefixpart+"</"+aktnode.getName()+">");    
  }

  /**
   * Thread entry point: stops at once on an empty tree or when the output cannot be started,
   * otherwise sets up shared state and runs the phases in order. resolveAnchorList has to follow
   * all pagination and come before writepages, since raw text and link annotations read the bound
   * AnchorList while pages are written.
   */
  public void run()
    {
  if (basefot.getRootNode()==null) return;

  pdf = new PDFoutfile(filename);

  if (!(pdf.start()))
  {
    Status.println("ERROR! Could not write to \""+filename+"\"");
    return;
  }

      // generate basic setup    
  pages = new Vector();
      // AnchorList and pages have to exist before processing, since builders register link names
      // and paginate appends pages.
      AnchorList = new Hashtable();
  pagenumcnt = 1;
  // Top-level nodes start from default characteristics.
  DSSSL_InheritedCharacteristics ic = new DSSSL_InheritedCharacteristics();

    // process all top-level childs
    ProcessFlowObjectChildren (basefot.getRootNode(), ic);

  // resolve anchorlist before writing (for possible pagenumbers)
  resolveAnchorList();

    // now write all the pages present
  writepages();

  // Finishes the file after every page and annotation has been written.
  pdf.end();
  Status.print("\r");
    }
}

/*
 * Lays out one line of inline objects as positioned content boxes for PDF output. calc walks the
 * InlineObjectVector once, with aktwidth as the x position reached so far. Along the way it packs
 * runs of characters into TextContentBox TJ strings, emits boxes for groups, pictures and rules,
 * and tracks link and score spans with the inner FlowingLink and FlowingScore helpers. It then
 * applies justification, centring or right alignment, and finally replaces score spans with drawn
 * lines. Each span and box records how many spaces and characters lie before it and inside it, so
 * justification can shift and widen it later. Page numbers reach the output only if
 * replacepagenums runs before calc, and results are read through getResultContentBoxes.
 */
package com.galmelio.fot2pdf.formatter.contentboxes;

import com.galmelio.fot2pdf.formatter.DSSSL_InheritedCharacteristics;
import com.galmelio.fot2pdf.formatter.DSSSL_ParsedAttributes;
import com.galmelio.fot2pdf.formatter.Formatter;
import com.galmelio.fot2pdf.formatter.TextState;
import com.galmelio.fot2pdf.formatter.attachmentmarkers.ScoreMarker;
import com.galmelio.fot2pdf.formatter.displayboxes.AnchorDisplayBox;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineCharacter;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineGroup;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineLeader;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineObject;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineObjectVector;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlinePageNumber;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlinePicture;
import com.galmelio.fot2pdf.formatter.inlineobjects.InlineRule;
import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.tools.LinkedList;
import com.galmelio.fot2pdf.tools.Status;
import com.galmelio.fot2pdf.xml.xmlnode;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Cloneable lets copy take a field-by-field duplicate before it replaces the content vector.
 */
public class RawTextContentBox extends AnyContentBox implements Cloneable
{
    /**
     * Vertical offset at which text boxes and rules are placed; link annotations and score lines
     * are measured from it too.
     */
    private double boxheight;
    /**
     * Alignment code: 'b' justifies, 'c' centres and 'r' right-aligns; any other value applies
     * only extraindent.
     */
    private char quadding;
    /**
     * Target line width. The leader fill, justification and alignment all work from the gap
     * between this and the measured width.
     */
    private double calceddestwidth; 
    /**
     * Shift added to every result box after alignment, whatever the quadding.
     */
    private double extraindent;  
    
    /**
     * Field initializers run before this body, so the composition defaults declared below are
     * always overwritten by these arguments.
     */
    public RawTextContentBox(double inBoxHeight,  char inQuadding, double inCWidth,  double inExIndent,  char    inCompositionMethod, double inCompositionFlexThreshold,  double inCompositionGlyphSpaceMaxAdd,  InlineObjectVector content)
    {
        boxheight = inBoxHeight;
        quadding = inQuadding;
        calceddestwidth = inCWidth;
        extraindent = inExIndent;
        compositionmethod = inCompositionMethod;
        compositionflexthreshold = inCompositionFlexThreshold;
        compositionglyphspacemaxadd = inCompositionGlyphSpaceMaxAdd;
        setObjectContent(content);
    }

    private char compositionmethod = 'f'; // 'f'= flex',  'w'= word',  'c'= char'
    /**
     * Largest extra space per word in flex mode; anything beyond it goes to glyph spacing.
     */
    private double compositionflexthreshold = 24.0;
    /**
     * Cap on extra space between glyphs in char and flex modes.
     */
    private double compositionglyphspacemaxadd = 2.0;
    
    /**
     * Inline objects of the line; replacepagenums edits it in place and calc inserts leader fill
     * into it.
     */
    private InlineObjectVector objectcontent;
    /**
     * Boxes produced by calc, already offset by this box's position; null until calc first runs.
     */
    private LinkedList resultcontent;
	
	public void setObjectContent(InlineObjectVector content)
	{
	   objectcontent = content;		
	}
	
    /**
     * Children are stored with this box's relative position already added; the score pass depends
     * on this when it cancels the offset.
     */
    private void addContentBox(AnyContentBox newbox) 
    {
        newbox.moveby(getRelativePositionX(),getRelativePositionY());
        resultcontent.append(newbox);
    }  
        
    public LinkedList getResultContentBoxes()
    {
        return resultcontent;
    } 
        
    /**
     * Replaces each InlinePageNumber with one InlineCharacter per digit. An empty reference yields
     * thispagenum; otherwise the anchor's page is looked up, and an unknown reference yields "??"
     * with a warning. For example, page 12 at index 3 becomes '1' at index 3 and '2' at index 4.
     */
    public void replacepagenums(int thispagenum,Hashtable anchorList)
    {
        // Nach InlinePageNumber suchen und ersetzen'
        AnchorDisplayBox anchorBox;
        InlineObject o;
        Object anchorObject;
        String number;
        InlineCharacter newChar;
            
        for (int i = 0;i < objectcontent.size(); i++)
        {
            o = (InlineObject)objectcontent.elementAt(i);
            if (o instanceof InlinePageNumber)
            {                
                InlinePageNumber pageNum = (InlinePageNumber)o;
                TextState numts = pageNum.getTextState();
                // Removing the number first lets its digits be inserted at the same index.
                objectcontent.removeElementAt(i);
                                
                if (pageNum.getPageNumRef().equals("")) number=Integer.toString(thispagenum);
                else
                {
                   
                   anchorObject = anchorList.get(pageNum.getPageNumRef());
                    
                   if (anchorObject != null && anchorObject instanceof AnchorDisplayBox)
                   {
                      anchorBox = (AnchorDisplayBox)anchorObject;
                      number = Integer.toString(anchorBox.getPositionPage());
                      // Link setzen auf diese Seite; the digits carry it in their text state
                      if (pageNum.getLinkRef().equals(""))
                      {
                         // The state is copied so that the link reference reaches only these
                         // digits, not the page-number object's state. The ExtraCharPageNum prefix
                         // tells FlowingLink.finish to build an internal page link.
                         numts = numts.copy();
                         numts.setLinkRef(InlineCharacter.ExtraCharPageNum+number);
                      }
                   }
                   else 
                   {
                      Status.println("\rWARNING! Reference '"+pageNum.getPageNumRef()+"' could not be found!");
                      number = "??"; // Fehlerstring                   
                   }   
                }
                   
                // Nummerin zurck in objectcontent setzen                   
                for (int j=0;j < number.length();j++)
                {           
                    // All digits of one number share the same numts instance.
                    newChar = new InlineCharacter(number.charAt(j), numts);
                    objectcontent.insertElementAt(newChar,i++);                        
                }     
                i--; // the loop's i++ moves on to the object after the digits
                // Kerning wiederholen  
                objectcontent.doKerning();                        
            }
        }
    } 
    
    /**
     * Common state of a span across consecutive objects that share one link or score: start x,
     * height, text rise, and the spaces and characters before it. finish turns these into a
     * flowing box whose before-counts move it and whose in-between counts widen it during
     * justification.
     */
    abstract class InlineFlowingObject
    {
            /**
             * Called when a span opens; the counts are calc's running totals at the first object
             * of the span.
             */
            void setStartPosition(double newstartpos,double newheight,double newpositionshift,int newbeforespaces,int newbeforecharacters)
            {
                startpos = newstartpos;
                flowheight = newheight;
                positionshift = newpositionshift;
                beforespaces = newbeforespaces;
                beforecharacters = newbeforecharacters;
            }
            
            void setHeight(double h)
            {
                flowheight = h;
            }
            
            double getHeight()
            {
                return flowheight;
            }
        
        protected double startpos=0;
        protected double flowheight=0;
        protected double positionshift=0;
        protected int    beforespaces=0;
        protected int    beforecharacters=0;
        
    }  

    /**
     * Follows the current run of objects that share a link reference; the empty reference means no
     * link, and finish then emits nothing.
     */
    class FlowingLink extends InlineFlowingObject
    {
        FlowingLink()
        {
            setRef("");
        }
        
            String getRef()
            {
                return ref;
            }

            void setRef(String r)
            {
                ref = r;
            }

        private String ref = "";
        
            /**
             * The annotation spans from startpos to the current x and is 1.2 times the span
             * height.
             */
            void finish(double aktwidth,int countspaces,int countcharacters)
            {
                // nicht abgeschlossene Link ref vervollstndigen
                if (ref.equals("")) return;
                
                // Flowing Link wirklich neu einfgen
                double needheight = flowheight*1.2;
                AnnotationContentBox annotation;
                // A leading ExtraCharPageNum marks a reference written by replacepagenums. The
                // digits after it are read as a page number, while any other reference is passed
                // on as text.
                if (ref.charAt(0) != InlineCharacter.ExtraCharPageNum)
                
                   annotation = new AnnotationContentBox(startpos, aktwidth-startpos,needheight,ref);
                else
                {
                   annotation = new AnnotationContentBox(startpos, aktwidth-startpos,needheight,GenericTools.readint(ref.substring(1, ref.length())));
                }
                // Example: boxheight 20, rise 0 and height 10 give a 12-high annotation moved by
                // 23 vertically.
                annotation.moveby(0,boxheight-positionshift+flowheight*0.3);
               // Spaces inside the span equal the total at finish minus those before it; for
               // example, 2 before and 5 at finish give 3.
               annotation.setSpaces(beforespaces,countspaces-beforespaces);
                annotation.setCharacters(beforecharacters,countcharacters-beforecharacters);
                addContentBox(annotation);                
            }
    }

    /**
     * Follows the current run of objects sharing one ScoreMarker, compared by identity; a null
     * marker means no score.
     */
    class FlowingScore extends InlineFlowingObject
    {
        FlowingScore()
        {
            scoremarker = null;
        }
        
        ScoreMarker scoremarker   = null;
        boolean       scorespaces = true;
    
            /**
             * Each new marker resets scorespaces to true, then the score-spaces attribute of its
             * node decides; any value other than "true" turns it off.
             */
            void setScoreMarker(ScoreMarker marker)
            {
                scoremarker = marker;
                scorespaces = true;
                if (marker == null) return;
                xmlnode snode = marker.getScoreNode();
                String scoreSpacesAttr = snode.getAttribute("score-spaces");
                if (scoreSpacesAttr != null)
		   this.scorespaces = scoreSpacesAttr.equals("true");
            }
            
            ScoreMarker getScoreMarker()
            {
                return scoremarker;
            }
            
            boolean getScoreSpaces()
            {
                return scorespaces;
            }
                        
            /**
             * Emits a ScoreContentBox over the span, which calc later turns into a line; unlike a
             * link, the text rise is not applied.
             */
            void finish(double aktwidth,int countspaces,int countcharacters)
            {
                // nicht abgeschlossene Scores vervollstndigen
                if (scoremarker == null) return;
                
                ScoreContentBox scorebox = new ScoreContentBox(startpos, aktwidth-startpos,flowheight,scoremarker);
                scorebox.setSpaces(beforespaces,countspaces-beforespaces);
                scorebox.setCharacters(beforecharacters,countcharacters-beforecharacters);                
                addContentBox(scorebox);
            }
    }    
        
        /**
         * Builds resultcontent from scratch on each call. First a leader fills the line, then one
         * pass emits boxes, then spare width is distributed, then everything moves by the indent,
         * and last the score lines are drawn.
         */
        public void calc()
        {
            resultcontent = new LinkedList();         
            // With no objects the result stays empty and no alignment is done.
            if (objectcontent.size()==0) return;
                        
            // Quadding rechnen, Leader rechnen
			double calcedindent = 0;
            StringBuffer line = new StringBuffer();
            double aktwidth = 0;
			int countspaces = 0;
			int countcharacters = 0;
            // Text boxes created in this call; justification changes the spacing of these only.
            HashSet theseboxes = new HashSet();

			FlowingLink lastlink = new FlowingLink();
            FlowingScore lastflowscore = new FlowingScore();
            
            // True when the next character must open a new "[(" array.
            boolean addstart = true;
            
			TextState tstate 		   = null;
            TextState tstate_start 	   = null;
            TextState tstate_end 	   = null;
                        
            double    akttextboxstart  = 0;
			int akttextboxstartspaces  = 0;
			int akttextboxstartcharacters  = 0;
            boolean	  closetextbox	   = false;
            
            HashSet aktresourcesset = null;
            
            // x at which the current object starts; groups, pictures and rules are placed there.
            double preaktwidth = 0;
            
            InlineLeader foundleader = null;
            int foundleaderpos = -1;
          
			InlineObject o; 
            // This pass only finds the leader; if there are several, the last one wins. The
            // aktwidth sum is discarded below.
            for (int i = 0;i < objectcontent.size(); i++)
            {
                o = (InlineObject)objectcontent.elementAt(i);
				aktwidth += o.getWidth();
                if (o instanceof InlineLeader)
                {
                   foundleader = (InlineLeader)o;
				   foundleaderpos	= i;
                }
            }

			if (foundleader != null)
			{
                // The leader grows to fill what the line lacks; for example, target 300 and
                // content 220 give a fill of 80.
                foundleader.insertIntoVector(objectcontent,foundleaderpos,calceddestwidth-objectcontent.getWidth());				
			} 
            
            // Breite und Hhe neu rechnen
            aktwidth = 0;
            InlineCharacter character;                                                    
			for (int i = 0;i < objectcontent.size(); i++)
            {
                o = (InlineObject)objectcontent.elementAt(i);
                
                // Check if another Link occured
                if (!o.getLinkRef().equals(lastlink.getRef()))
                {
                    // finish link
                    lastlink.finish(aktwidth, countspaces, countcharacters);
                    
                    // set new link ref
                    lastlink.setRef(o.getLinkRef());
                    
					double shifting = 0;
					if (o instanceof InlineCharacter) shifting = ((InlineCharacter)o).getTextState().getTextrise();
 					// The span starts at the x before this object, using counts not yet raised for
 					// it, so the object itself counts as inside the span.
 					lastlink.setStartPosition(aktwidth,o.getHeight(),shifting,countspaces,countcharacters);
                }
                else
                {
					// Within an open link, the height grows to that of the tallest object.
					if (!lastlink.ref.equals(""))                        
                    if (o.getHeight() > lastlink.getHeight()) // if inline char is higher finally setHeight
						lastlink.setHeight(o.getHeight());
                }
                
                // Check if another Score occured
                if (o.getScoreMarker() != lastflowscore.getScoreMarker())
                {
                    // finish score
                    lastflowscore.finish(aktwidth, countspaces, countcharacters);
                    
                    // set new ScoreMarker
                    lastflowscore.setScoreMarker(o.getScoreMarker());
                    
					double shifting = 0;
					if (o instanceof InlineCharacter) shifting = ((InlineCharacter)o).getTextState().getTextrise();
					lastflowscore.setStartPosition(aktwidth,o.getHeight(),shifting,countspaces,countcharacters);
                }                
                
                if (o instanceof InlineCharacter)
                {
                    character = (InlineCharacter)o;
                    
		    // Wenn erste Textbox, dann default anlegen
		    if (tstate == null)
                    {
                        // The first character opens a text box and records its start x, its
                        // counts, a copy of its text state and a new font set.
                        tstate = character.getTextState();
                        tstate_start = tstate.copy();       
						akttextboxstart = aktwidth;
                        aktresourcesset = new HashSet();
                        aktresourcesset.add(character.getTextState().getFont());
						akttextboxstartspaces = countspaces;
						akttextboxstartcharacters = countcharacters;
                    }
		    else 
                    // Fonteigenschaften wechseln
		    if (!character.getTextState().equalsfortextline(tstate))
		    {
		       // Neue Box einleiten        
			   if (!addstart) line.append(")] TJ ");
		       // A text-state change inside one box closes the TJ array, writes the operators that
		       // differ from the previous state, and opens a new array; the new font joins the
		       // box's resources.
		       line.append( character.getTextState().getDiffString(tstate));	
                       aktresourcesset.add(character.getTextState().getFont());
		       tstate = character.getTextState();  
		       addstart=true;                     
		    }                    
		    
		    if (addstart) // neuen Block an Zeichenfolgen erffnen
		    {
		       line.append( "[(" );	
		       addstart=false;
		    }
                    
		    // Aktuelles Zeichen in Block eintragen
		    int val = character.getMacRomanChar();
			// Characters are written by MacRoman code inside a PDF literal string, where
			// parentheses and backslash must be escaped.
			if (val <= 127)
			{
				switch( val )
				{
					case '(' :
						line.append( "\\(" );
						break;
				
					case ')' :
						line.append( "\\)" );
						break;

					case '\\' :
						line.append( "\\\\" );
						break;

					default :
						line.append( (char)val );
						break;
				}         	
			}
			else
			{
				// Codes above 127 become octal escapes; for example, 233 is written as \351.
				line.append( '\\'+Integer.toString(val,8) );	
			}  
                    
            
            int kernadd = character.getKernValue();
            if (kernadd!=0) 
            {
               // In a TJ array a number between strings is subtracted in thousandths of the font
               // size, so the width shrinks to match; kern 50 at size 12 takes 0.6 off aktwidth.
               line.append(")"+Integer.toString(kernadd)+"(");
               aktwidth -= kernadd*character.getTextState().getSize()/1000.0;
            }
            // Hat ein Score keine Spaces mehr
            if (character.isSpace())
                if ((lastflowscore.getScoreMarker() != null) && (lastflowscore.getScoreSpaces() == false))
                {
                     // With score-spaces off, the score ends at the x where this space starts, and
                     // the marker is cleared so the next scored object opens a new span.
                     lastflowscore.finish(aktwidth, countspaces, countcharacters);    
                     lastflowscore.setScoreMarker(null);
                }
                
            // The counts rise only after the span checks, so a span that ends at a space does not
            // include it.
            countcharacters++;
            if (character.isSpace()) countspaces++;

                }
                else closetextbox = true;
                
                // preaktwidth keeps this object's start x once aktwidth has moved past it.
                preaktwidth = aktwidth;
				aktwidth += o.getWidth();
                
                // A text box closes at any non-character object or at the last object. It is
                // placed at its start x and at boxheight, and its in-between counts stay 0, so
                // justification moves it and leaves inner spacing to its text states.
                if ((closetextbox)||(i+1==objectcontent.size()))
                {
                    if (tstate!=null)
                    {
                       if (!addstart) 
                          line.append(")] TJ");                    
                       TextContentBox tbox = new TextContentBox(line.toString(),tstate_start.copy(),tstate.copy());
                       tbox.moveby(akttextboxstart,boxheight);
					   tbox.setSpaces(akttextboxstartspaces,0);
					   tbox.setCharacters(akttextboxstartcharacters,0);
                       tbox.addResources(aktresourcesset);
                       addContentBox(tbox);  
                       
                       // HashSet gebrauchter Boxen fr Compositionmethod erweitern
                       theseboxes.add(tbox);
                       
                       tstate = null;
                       line = new StringBuffer();
                       addstart = true;
                    }      
                }     
                closetextbox = false;

				// Boxes of an inline group are placed at the group's start x and tagged with the
				// counts before it.
				if (o instanceof InlineGroup)                 
				{
					InlineGroup ig = (InlineGroup)o;
					for (Enumeration enumeration = ig.getGroupContent().elements();enumeration.hasMoreElements();)
					{
						AnyContentBox anybox = (AnyContentBox)enumeration.nextElement();
						anybox.moveby(preaktwidth,0);
					    anybox.setSpaces(countspaces,0);
						anybox.setCharacters(countcharacters,0);
						addContentBox(anybox);				   
					}
				}
                

                if ((o instanceof InlinePicture)||(o instanceof InlineRule))
                {
                    GraphicsContentBox gb;
                    if (o instanceof InlinePicture)
                        gb = ((InlinePicture)o).getContent();
                    else
                    {
                        gb = ((InlineRule)o).getContent();
                        // Rules are also moved by boxheight vertically; pictures keep their own
                        // vertical position.
                        gb.moveby(0,boxheight);
                    }
                    
                    gb.moveby(preaktwidth,0);
					gb.setSpaces(countspaces,0);
					gb.setCharacters(countcharacters,0);
                    addContentBox(gb);  
                }
            }
			
			// Abschlu der Box fr Link
			lastlink.finish(aktwidth, countspaces, countcharacters);
            
			
            // Abschlu der Box fr Score
			lastflowscore.finish(aktwidth, countspaces, countcharacters);                
            
			// Quadding rechnen, Leader rechnen
            calcedindent = extraindent;
            
            // Spare width goes to word spacing, glyph spacing or both, depending on
            // compositionmethod. Flex mode with no spaces falls back to char mode, and the field
            // keeps 'c' for later calls.
            if (quadding == 'b') // { Align Both }
            {
				// *********************** Justified ***********************************
				double addwordspacing = 0;
				double addcharspacing = 0;
                
				if (countspaces == 0) if (compositionmethod=='f') compositionmethod='c';
                
                // Berechnung je nach Composition Method
                switch (compositionmethod)
                {
                    // char composition
                    case 'c':
                            if (countcharacters <= 0)
                            {
                                 quadding = 'l'; // Keine Zeichen , somit keine Aufteilung
                            }
                            else
                            {
                                // n characters leave n-1 gaps; for example, target 100, width 94
                                // and 7 characters give 1.0 per gap, capped at
                                // compositionglyphspacemaxadd.
                                addcharspacing = (calceddestwidth-aktwidth)/(countcharacters-1);
                                if (addcharspacing > compositionglyphspacemaxadd)
                                    addcharspacing = compositionglyphspacemaxadd;
                            }
                            
                            break;
                            
                    // word composition
                    case 'w':
                            if (countspaces <= 0)
                            {
                                 quadding = 'l'; // Keine Leerzeichen , somit keine Aufteilung
                            }
                            else
                            {
                                // Example: target 300, width 240 and 5 spaces give 12 per space.
                                addwordspacing = (calceddestwidth-aktwidth)/countspaces;
                            }
                            
                            break;
                    // flex composition    
                    case 'f':
                            // countspaces is above zero here because of the fallback to char mode.
                            addwordspacing = (calceddestwidth-aktwidth)/countspaces;
                            // Wenn Wordspacing zu gro wird, es mit Flex Composition versuchen                            
                            if (addwordspacing > compositionflexthreshold)
                            {                               
                                // Example: target 300, width 240 and 2 spaces give 30, above the
                                // default 24. Words take 24 each, 48 in all, and the remaining 12
                                // spreads over 40 gaps between 41 characters, 0.3 each.
                                addwordspacing = compositionflexthreshold;
                                double nowspacing = compositionflexthreshold*countspaces;
                                
                                addcharspacing = (calceddestwidth-nowspacing-aktwidth)/(countcharacters-1);
                                
                                if (addcharspacing > compositionglyphspacemaxadd)
                                {   
                                     addcharspacing = compositionglyphspacemaxadd; 
                                     // Once glyph spacing hits its cap, word spacing takes the
                                     // rest, so it may then exceed the threshold.
                                     addwordspacing = (calceddestwidth-addcharspacing*(countcharacters-1)-aktwidth)/countspaces;
                                }
                            }
                       
                            break;
                }
                
				AnyContentBox b;
				// Text boxes of this call get the extra spacing in both text states. Every result
				// box is shifted by the spaces and characters before it, and flowing boxes are
				// widened by those inside them. For example, a link after 3 spaces with 2 inside,
				// at 12 per space, moves by 36 and grows by 24.
				for  ( Enumeration boxenum = getResultContentBoxes().elements(); boxenum.hasMoreElements(); ) 
                {
					b = (AnyContentBox)boxenum.nextElement();
                    if (b instanceof TextContentBox)                 
                         if (theseboxes.contains(b))
                         {
                            //Wordspacing hinzufgen
                            TextContentBox tcb = (TextContentBox)b;
                            tcb.getStartTextState().addWordspace(addwordspacing);
                            tcb.getStartTextState().addCharspace(addcharspacing);
                            tcb.getEndTextState().addWordspace(addwordspacing);
                            tcb.getEndTextState().addCharspace(addcharspacing);
                         }
                     
					if (b.getSpacesBefore() != 0)      b.moveby(b.getSpacesBefore()*addwordspacing,0);
                    if (b.getCharactersBefore() != 0)  b.moveby(b.getCharactersBefore()*addcharspacing,0);
                    if ((b.getSpacesInbetween() != 0)&&(b instanceof FlowingContentBox))
                    {
                        FlowingContentBox acb = (FlowingContentBox)b;
                        acb.setWidth(acb.getWidth()+acb.getSpacesInbetween()*addwordspacing);
                    }
                    if ((b.getCharactersInbetween() != 0)&&(b instanceof FlowingContentBox))
                    {
                        FlowingContentBox acb = (FlowingContentBox)b;
                        acb.setWidth(acb.getWidth()+acb.getCharactersInbetween()*addcharspacing);
                    }
            
				}    
				// *********************** //Justified ***********************************
            }
            else
            {
                // Example: target 300 and width 240; centring adds 30 to extraindent, right
                // alignment adds 60.
                if (quadding == 'c') // { Center }
                {calcedindent += (calceddestwidth-aktwidth)/2;}
                if (quadding == 'r') // { Right }
                {calcedindent += calceddestwidth-aktwidth;}
            }
            
            if (calcedindent!=0)
            {
				AnyContentBox b;
				for  ( Enumeration boxenum = getResultContentBoxes().elements(); boxenum.hasMoreElements(); ) 
                {
					b = (AnyContentBox)boxenum.nextElement();
                    // All boxes move by the same amount, so their relative positions are kept.
                    b.moveby(calcedindent,0);
                }
            }            
			
            // Score und Strike verarbeiten
            AnyContentBox b;
            for  ( Enumeration boxenum = getResultContentBoxes().elements(); boxenum.hasMoreElements(); ) 
            {
                b = (AnyContentBox)boxenum.nextElement();
                if (b instanceof ScoreContentBox)
                {
                    ScoreContentBox sb = (ScoreContentBox)b;
                    // The score box is removed; for the "char" type nothing takes its place.
                    getResultContentBoxes().delete(sb);

                    ScoreMarker marker = sb.getScoreMarker();
                    DSSSL_InheritedCharacteristics ic = marker.getScoreIC();
                    TextState ts = marker.getScoreTS();
                    xmlnode snode = marker.getScoreNode();

                    // A missing type means "after". Besides before, through, after and char, any
                    // other value is read as a length.
                    String stype = "after";
                    String typeValue = snode.getAttribute("type");
                    if (typeValue != null)
		       stype = typeValue;

                    if (stype.equals("char"))
                    {
                        Status.println("\rWARNING! Scoring by Char not implemented!");
                        continue;
                    }

                    GraphicsContentBox gb = new GraphicsContentBox();
                    // sb already carries this box's offset from addContentBox, so it is subtracted
                    // here and added again by addContentBox, leaving the line exactly at the score
                    // box's position.
                    gb.moveby(sb.getRelativePositionX(),sb.getRelativePositionY());
                    gb.moveby(-getRelativePositionX(),-getRelativePositionY());

                    double moveval = 0;
                    double thick = 1.0;

                    // "before" leaves the line at the score box's own position. "after" goes to
                    // boxheight minus the font's underline position, and "through" to boxheight
                    // minus half the x-height, with metrics in thousandths of the size.
                    if (stype.equals("before") || stype.equals("through") || stype.equals("after"))
                    {
                        if (stype.equals("after"))
                        { 
                            moveval += boxheight; 
                            moveval -=  ts.getFont().LogicalFont().GetUnderlinePosition()*ts.getSize()/1000.0;
                        }

                        if (stype.equals("through")) 
                        {
                            moveval += boxheight; 
                            moveval -=  ts.getFont().LogicalFont().GetXHeight()*ts.getSize()/1000.0/2.0;
                        }

                        // Example: underline thickness 50 at size 12 gives a line width of 0.6.
                        thick = ts.getFont().LogicalFont().GetUnderlineThickness()*ts.getSize()/1000.0;

                        // PDF operators that set the line width and stroke colour, then stroke
                        // from 0,0 to the box width.
                        gb.setGraphicsString(
                            " "+GenericTools.round3(thick)+" w "+
                            ts.getColorString()+"RG "+
                            "0 0 m "+GenericTools.round3(sb.getWidth())+" 0 l S");
                    }
                    else // stype must be a length (offset)
                    {
                        // A length places the line at boxheight plus that offset, drawn from the
                        // inherited characteristics.
                        double offset = DSSSL_ParsedAttributes.readlen(stype);
                        // Korrigierte Koordinaten fr die Zeichnung mitgeben!
                        gb.setGraphicsString(Formatter.makeLineDrawString(ic,sb.getWidth(),'h'));                                        
                        moveval += boxheight;
                        moveval += offset;
                    }          

                    gb.moveby(0,moveval);
                    addContentBox(gb); 
                }
            }

		}

    /**
     * Object.clone is shallow, so only objectcontent is duplicated; resultcontent stays shared
     * with the original until calc on either builds a new list. Returns null if cloning fails.
     */
    public RawTextContentBox copy()
    {
        try 
        {
            RawTextContentBox newbox = (RawTextContentBox)super.clone();
            newbox.setObjectContent(objectcontent.copy());
            return newbox;
        } 
        catch (CloneNotSupportedException e) 
        {
            Status.println("\rERROR! Could not duplicate TextDisplayBox!");
            return null;        
        }   
	}
}

/*
 * Builds the xmlnode tree from SAX events and serves as both content and error handler for
 * FOTsaxreader. Elements are skipped until one named fot or fo:root appears. That element becomes
 * the root, and each later element becomes a child of aktnode, which endElement moves back to the
 * parent. Text goes into the current node. The node count is published only in endDocument, so
 * getSumCount returns 0 until the parse has finished.
 */
package com.galmelio.fot2pdf.xml;

import com.galmelio.fot2pdf.tools.Status;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class saxhandler extends DefaultHandler implements FlowObjectTree
{
	private xmlnode root;
	
	/**
	 * Holds the open element that receives new children and text; it stays null until the root is
	 * found.
	 */
	private xmlnode aktnode;
        
	private int nodesumcount;
    /**
     * Counts every started element, those before the root included, and numbers each node in
     * document order.
     */
    private int saxnodecount=0;
        private int outputcount=0;
		
		public saxhandler()
		{
			super();
                        nodesumcount=0;
			root=null;
			aktnode=null;
		}
        
        public xmlnode getRootNode()
        {
                return root;
        }
        
        public int getSumCount()
        {
                return nodesumcount;
        }
        
        public void startDocument() 
        {
        } 
        
        public void endDocument () 
        {
			if (aktnode!=null)                          // Keine leere Datei???
				root.finish();
			else
					Status.println("\rERROR! File did not contain DSSSL/XSL flow object tree!");
                        nodesumcount=saxnodecount;
        } 

       
        public void startElement (String uri, String name, String qName, Attributes atts)
        {
                saxnodecount++;  
                
	            if (aktnode!=null)
	        {
	        	// Prints progress every 100 elements. outputcount moves in steps of 100, so output
	        	// appears at 100, 200 and so on.
	        	if (saxnodecount-outputcount>=100)
	        	{ 
                            Status.print("\rReading FlowObjectTree using SAX..."+saxnodecount+" nodes");
                            outputcount+=100;
                }
			    xmlnode newnode=new xmlnode(aktnode);

                newnode.setName(qName);

                for (int i=0;i<atts.getLength();i++) 
                 {
                    newnode.setAttribute(atts.getQName(i),atts.getValue(i));
                 }
                                
                newnode.setNodeCount(saxnodecount);
                aktnode.addContent(newnode);
				aktnode=newnode;
				}
			else				// root suchen...
                {
						  if ((qName.length()>=3)&&(qName.equals("fot")))
							    {
							            root=new xmlnode(null);
                              root.setName(qName);
							      aktnode=root;
							    }
							  if ((qName.length()>=7)&&(qName.equals("fo:root")))
							    {
							            root=new xmlnode(null);
							            root.setName(qName);
							      aktnode=root;
							    }
					}
        }
        
        public void endElement (String uri, String name, String qName) 
        {
                if (aktnode==null) return;                  // noch kein Wurzelknoten gefunden
                aktnode.finish();                           // Bearbeitung beenden.
		        // The handler never moves above the root, so aktnode stays non-null and
		        // endDocument can tell that a tree was found.
		        if (aktnode!=root)
			        aktnode=aktnode.getFather();        // Einen Knoten zurueckgehen
        }
         
         public void ignorableWhitespace (char ch[], int start, int length) 
         { 
         }
         
        public void processingInstruction (String target, String data) 
        { 
        }
        
        /**
         * A chunk of only spaces, CR and LF is dropped, unless it is part of a text node. Otherwise
         * the whole chunk is kept, leading whitespace included. A parser may deliver one text in
         * several chunks.
         */
        public void characters (char ch[], int start, int length)
        {                                
                int i=0;
                boolean iswhite=true;
                // The loop leaves i on the first non-whitespace character, or at length when the
                // chunk is all whitespace.
                while(i<length && iswhite)
                {
                        if (ch[start+i]=='\n' || ch[start+i]==' ' || ch[start+i]=='\r')
                                i++;
                        else
                                iswhite=false;
                }
                if (aktnode!=null && (!iswhite || aktnode.getName().equals("text")))
                {   
                        String newcontent=new String(ch,start,length);
                        // '&' wieder als Entity kodieren
                        while((i=newcontent.indexOf('&',i))!=-1)
                        {
                                // Re-encodes each '&' as "&amp;", the escaped form the direct file
                                // reader also passes on. The search may start at i because
                                // everything before it is whitespace. i++ steps past the inserted
                                // '&' so that it is not encoded twice; "a&b" becomes "a&amp;b".
                                newcontent=newcontent.substring(0,i)+"&amp;"+newcontent.substring(i+1,newcontent.length());
                                i++;
                        }
                        aktnode.addContent(newcontent);
                }
        }
}

package com.galmelio.fot2pdf.xml;

import com.galmelio.fot2pdf.tools.Status;

import java.io.IOException;

/**
 * This is the standard implementation of the {@link com.galmelio.fot2pdf.xml.FlowObjectTree} interface.
 * FOTfilereader directly reads fot files passed to the constructor, and builds the memory tree representation.
 * For documentation of parameters, see the interface's documentation.
 *
 */


public class FOTfilereader  extends Thread implements FlowObjectTree
{
    /**
     * Stays null until run() sees a root tag, so getRootNode() gives null after a failed or
     * rootless read.
     */
    private xmlnode root=null;          // Wurzelknoten
    private String filename;
    private String saxdriver=null;
    private int nodesumcount;

	// Standardkonstruktor

    public FOTfilereader(String inFilename)
    {
 	super();
	filename=inFilename;
    }

	// verlagter Konstruktor

    public FOTfilereader(ThreadGroup g,String inFilename)
    {
 	super(g,"Loading FOT");
    	filename=inFilename;
    }

    public xmlnode getRootNode()
    {
        return root;
    }
    
    public int getSumCount()
    {
        return nodesumcount;
    }

    public void run()
    {
     // nur zur Erleichterung der Statusanzeige
     
        int outputcount=0;
        
        Status.print("\rReading FlowObjectTree by direct file access...");
       
     // Datei oeffnen

		MarkupFileReader fotfile;
		try
		{
		    fotfile=new MarkupFileReader(filename);
		}
		catch(IOException e)
		{
		    Status.println("\rERROR! Could not read "+filename+"!");
		    return;
		}
	
        String s;
        xmlnode aktnode=null;
        
      // Eigentliche Analyse
        
        try {
        while((s=fotfile.nextString()).length()!=0)                        // Ganze Datei hindurchgehen
	    {
	    if (aktnode==null)
	        {
                        // Everything before the first "<fot" or "<fo:root" tag is skipped.
                        if ((s.length()>=5)&&(s.substring(0,4).equals("<fot")))
                    {
                      root=new xmlnode(s,null);
                      aktnode=root;
                    }
                        if ((s.length()>=9)&&(s.substring(0,8).equals("<fo:root")))
                    {
                      root=new xmlnode(s,null);
                      aktnode=root;
                    }
					// root suchen...
					
                }
            else
                {
                if (s.charAt(0)=='<')
                    {
                                                        // Progress is printed about every 100 KB read.
                                                        if (fotfile.count()-outputcount>1024*100) 
                  { 
                                                            Status.print("\rReading FlowObjectTree..."+(fotfile.count()/1024)+" KB");
                                                            outputcount+=(1024*100);
                                                    }
                        if (s.charAt(1)=='/')                   // 2.Buchstabe ist /: Dies ist ein Ende!
                    {
                      aktnode.finish();                   // Bearbeitung beenden.
                      
				      // The root stays current, so surplus end tags cannot move above it.
				      if (aktnode!=root)
					      aktnode=aktnode.getFather();   // Einen Knoten zurueckgehen
                    }
                                                else                                    // Wenn nicht: Neues XML-tag!
                    {          
                      xmlnode newnode=new xmlnode(s,aktnode);
                      // Each node records the reader's byte count just after its start tag.
                      newnode.setNodeCount(fotfile.count());
                      aktnode.addContent(newnode);    // In untergeordneten Teilbaum einfuegen
                      aktnode=newnode;                // Aktuellen Knoten aktualisieren
                      // A tag ending in "/>" has no content, so it is finished and left at once.
                      if (s.charAt(s.length()-2)=='/')    // Dies ist ein Knoten ohne Inhalt, sonst waere es Zeichen!
					  { aktnode.finish(); aktnode=aktnode.getFather(); }
                                        }
				}
                else                                                    // Zeichendaten. Nur hinzufuegen!
                    {
                    aktnode.addContent(s);
				}
            
				}
	    }
        
                   // Fertig!
                   
        if (aktnode!=null)                  // Keine leere Datei???
            root.finish();
        else
            Status.println("\rERROR! File did not contain DSSSL/XSL flow object tree!");

        // This is the byte count from the reader, not a count of nodes.
        nodesumcount=fotfile.count();
        } finally {
	    fotfile.close();
        }
    }
}

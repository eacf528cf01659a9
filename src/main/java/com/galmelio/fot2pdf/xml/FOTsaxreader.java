/*
 * Reads a flow object tree file on its own thread with a SAX parser whose class is named at
 * construction, and a saxhandler builds the node tree. run loads the driver, attaches the handler
 * for both content and errors, turns off external entities and parses the file. getRootNode and
 * getSumCount then forward to the handler. They return null and 0 when the driver could not be
 * loaded or a SAX error occurred, and they are meaningful only after the thread has ended.
 */
package com.galmelio.fot2pdf.xml;

import com.galmelio.fot2pdf.tools.Status;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserAdapter;

public class FOTsaxreader  extends Thread implements FlowObjectTree
{
    private String filename;
    private String saxdriver;
    /**
     * Set in run; it stays null when no driver is available and is reset to null on a SAX error.
     */
    private saxhandler handler;
	
    public FOTsaxreader(String inFilename,String inSaxname)
    {
        super();
        saxdriver=inSaxname;
        filename=inFilename;
    }
    
    public FOTsaxreader(ThreadGroup g,String inFilename, String inSaxname)
    {
        super(g,"Loading FOT");
        saxdriver=inSaxname;
        filename=inFilename;
    }
        
    public void run()
    {
        Status.print("\rReading FlowObjectTree using SAX...");
        
        // Returns null on any loading failure; run then ends without a tree, the message already
        // printed.
        XMLReader xr = getSAXdriver(saxdriver);
        if (xr!=null) {
                handler=new saxhandler();
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            disableExternalEntities(xr);

                    try {
                              // The stream is closed by the inner finally whether parsing succeeds
                              // or throws.
                              FileInputStream r = new FileInputStream(filename);  /* bytes, so the parser follows the declared encoding */
            try { xr.parse(new InputSource(r)); } finally { r.close(); }
                            }
            catch (IOException e)
                {
                        // After an I/O error the handler is kept, so getRootNode returns whatever
                        // it had built, or null if parsing never began.
                        Status.println("\rERROR! Could not read "+filename+" (i/o error)!");
                        return;
                }
                catch (SAXException e)
                {
                        Status.println("\rERROR! XML parsing failed! SAX: "+e+"!");
                        handler=null; // a tree that could not be read gives no root node
                        return;
                }
            }
    }
    
    /**
     * Asks the reader not to load external general or parameter entities, ignoring readers that
     * reject these feature names. It also resolves every entity to empty text, so no external file
     * or URL is read even where a feature could not be set.
     */
    private static void disableExternalEntities(XMLReader xr)
    {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities"
        };
        for (int i=0;i<features.length;i++)
        {
            try { xr.setFeature(features[i], false); }
            catch (SAXException e) { }
        }
        xr.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
    }

    public xmlnode getRootNode()
    {
    	if (handler!=null)
    		return handler.getRootNode();
    	else
    		return null;
    }

    public int getSumCount()
    {
    	if (handler!=null)
    		return handler.getSumCount();
    	else
    		return 0;
    }
        
        /**
         * Creates the parser by class name through reflection: a SAX2 XMLReader is used directly,
         * and a SAX1 Parser is wrapped in a ParserAdapter. Any other class, or a reflection
         * failure, prints a message and yields null.
         */
        static XMLReader getSAXdriver (String className)
    {
        XMLReader xmlReader = null;

                    try                     // Versuchen ...
                    {
                              Object obj = Class.forName (className).newInstance ();

                    if (obj instanceof XMLReader)
                      xmlReader = (XMLReader) obj;
                    else if (obj instanceof Parser)
                      xmlReader = new ParserAdapter ((Parser) obj);
            else
                Status.println("\rERROR! Class "+className+" is neither a SAX1 Parser nor a SAX2 XMLReader");
            }
                    catch (ClassNotFoundException e)            // Wenn Fehler ...
            {
                            Status.println("\rERROR! SAX parser class '"+className+"' not found!");
            }
                    catch (IllegalAccessException e)
            {
                            Status.println("\rERROR! SAX parser "+className+": no permission to use!");
            }
                    catch (InstantiationException e)
            {
                            Status.println("\rERROR! SAX parser "+className+": InstantiationException!");
            }
                    catch (ClassCastException e)
            {
                            Status.println("\rERROR! SAX parser "+className+": no SAX interface!");
            }

            return xmlReader;
    }   
}

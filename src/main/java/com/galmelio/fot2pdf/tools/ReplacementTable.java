/*
 * Loads a dictionary of text replacements into static tables once and applies them to lines of
 * text. load reads the file line by line and sorts each entry by its leading letter into one of
 * three tables: whole words, phrases that must stand between delimiters, and substrings replaced
 * anywhere. exchange runs the tables in a fixed order: any-substrings first, then phrases, then
 * whole words. Each pass works on the output of the one before. Replacement texts pass through
 * ReplaceHyphenAndUnicode, which turns each unescaped '-' into a hyphenation marker.
 */
package com.galmelio.fot2pdf.tools;

import com.galmelio.fot2pdf.formatter.inlineobjects.InlineCharacter;
import com.galmelio.fot2pdf.parameters;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReplacementTable
{
    /**
     * The file is looked up first relative to the working directory, then under the base directory
     * from parameters.
     */
    private static String DictionaryFilename = "hyphen.txt";
	
	/**
	 * Maps a word that contains no delimiter character to its replacement text.
	 */
	private static Hashtable wordtable=new Hashtable();
	/**
	 * Holds entries that are replaced only where delimiters or the line edges bound them, in file
	 * order.
	 */
	private static LinkedList phrasetable=new LinkedList();
	/**
	 * Holds entries that are replaced wherever they occur, in file order.
	 */
	private static LinkedList anytable=new LinkedList();
	
    /**
     * The tables are only added to, so a second call appends the phrase and any entries again,
     * while word entries are overwritten by key.
     */
    public static void load()
    {
		Status.print("\rLoading Dictionary...");
		
	    String usefilename=DictionaryFilename;
		if (!GenericTools.existsFile(usefilename)) usefilename=parameters.getBaseDirectory()+DictionaryFilename;
		
		try
		{
	        BufferedReader in =new BufferedReader(new FileReader(usefilename));
			while(true)
			{
				String line=in.readLine();
				if (line==null) { in.close();break; }
				// An empty line is treated like a comment line.
				if (line.length()==0) line=";";
				// A line starting with any other character is ignored.
				switch (line.charAt(0))
				{
				 case ';':
				 	break;	    // OK
				 case 'W':       // Wort
				 case 'w':
						// A line must split into exactly three fields: type, from-text and
						// to-text. For example, W "New York" New-York gives those three, and a
						// line with any other field count is skipped silently.
						String s[]=StringTools.SplitSpacedLine(line);
						if (s.length==3)
						{
						    boolean ok=true;
						    s[1]=StringTools.ReplaceEscapedUnicodeString(s[1]);
						    // A word containing a delimiter goes to the phrase table, because step
						    // 3 of exchange splits on delimiters and would never look it up.
						    for (int i=0;i<s[1].length();i++) ok&=!isdelim(s[1].charAt(i));
						    if (ok) wordtable.put(s[1],ReplaceHyphenAndUnicode(s[2]));
						    else phrasetable.append(new MappingEntry(s[1],ReplaceHyphenAndUnicode(s[2])));
						}
					break;
				 case 'P':       // Phrase
				 case 'p':
						s=StringTools.SplitSpacedLine(line);
						if (s.length==3)
						{
						    s[1]=StringTools.ReplaceEscapedUnicodeString(s[1]);
						    phrasetable.append(new MappingEntry(s[1],ReplaceHyphenAndUnicode(s[2])));
						}
					break;
				 case 'A':
				 case 'a':
						s=StringTools.SplitSpacedLine(line);
						if (s.length==3)
						{
						    s[1]=StringTools.ReplaceEscapedUnicodeString(s[1]);
						    anytable.append(new MappingEntry(s[1],ReplaceHyphenAndUnicode(s[2])));
						}
					break;
				}
			}
	      }
	      catch(IOException e)
	      {
		// A missing dictionary is no error, as it is optional; one that is there but can't be read is.
		if (GenericTools.existsFile(usefilename)) { Status.println("\rERROR! Could not read dictionary "+usefilename+"!"); return; }
	      }
	    Status.println("Done.");	
    }
    
    // Konvertieren
    
    public static String exchange(String line)
    {
        java.util.Enumeration entrylist;
        
        // 1. Zulaessige Zeichenersetzungen
        
        entrylist=anytable.elements();
        // Each any-entry replaces all of its occurrences. The search resumes after the inserted
        // text, so a to-text that contains its from-text is not replaced again.
        while(entrylist.hasMoreElements())
        {
            int i=0;
            
            MappingEntry testelement=(MappingEntry)entrylist.nextElement();
            String test=testelement.from;
            
            do
            {
                i=line.indexOf(test,i);
                int l=test.length();
                
                if (i!=-1)
                {
	                line=line.substring(0,i)+testelement.to+line.substring(i+l);
    	            i+=testelement.to.length();
    	        }
            } while (i!=-1);
        }                

        // 2. Zeichenketten (Phrasen)
        
        entrylist=phrasetable.elements();
        while(entrylist.hasMoreElements())
        {
            int i=0;
            
            MappingEntry testelement=(MappingEntry)entrylist.nextElement();
            String test=testelement.from;
            
            do
            {
                i=line.indexOf(test,i);
                int l=test.length();
                
                if (i!=-1)
                {
	                boolean doit=false;
	                
	                // A match counts only if the characters before and after it are delimiters or
	                // the line edge. For example, "big dog" in "a big dog" at i=2 has ' ' before
	                // it and ends the line, so it is replaced; in "abig dog" it is passed over by
	                // l characters.
	                if (i==0)
	                {
    	                if (line.length()==l) doit=true;
    	                else if (isdelim(line.charAt(l))) doit=true;
                    }
	                else if (i+l>=line.length()) doit=isdelim(line.charAt(i-1));
    	            else doit=isdelim(line.charAt(i-1))&isdelim(line.charAt(i+l));
    	            
    	            if (doit)
    	            {
    	                line=line.substring(0,i)+testelement.to+line.substring(i+l);
    	                i+=testelement.to.length();
    	            }
    	            else
    	            {
    	                i+=l;
    	            }
    	        }
            } while (i!=-1);
        }                
        
        // 3. Eigentlicher Durchlauf
        
		StringBuffer newline=new StringBuffer();
        // Copies delimiters unchanged and looks up each maximal run of non-delimiters in
        // wordtable, keeping a run as it is when absent; "Hund, Katze" looks up "Hund" and
        // "Katze".
        int i=0;
        while(i<line.length())
        {
            if (isdelim(line.charAt(i)))
            {
                newline.append(line.charAt(i++));                           // OK
            }
            else
            {
			    String test="";

                while(i<line.length() && (!isdelim(line.charAt(i))))
                {
                    test+=line.charAt(i++);
                }
                if (wordtable.containsKey(test))                // Wort uebersetzen ...
                    newline.append((String)wordtable.get(test));
                else{                                           // nicht verfuegbar!
                    newline.append(test);
                    }
            }
        }
        return newline.toString();
    }
    
    // Hilfsfunktionen
    
    private static String delimtable=" !\"/()\\.:,;+-\u00A0";
    
    /**
     * The delimiters are the characters of delimtable, the no-break space included.
     */
    private static boolean isdelim(char what)
    {
        return (delimtable.indexOf(what)!=-1);
    }
    
    /**
     * A backslash copies the next character literally, a trailing backslash is dropped, and a bare
     * '-' becomes the InlineCharacter hyphen marker; entities are decoded last. For example,
     * "Ab-satz\-x" gives "Ab", the marker, then "satz-x".
     */
    private static String ReplaceHyphenAndUnicode(String line)
    {
        StringBuffer word=new StringBuffer();
        for (int i=0;i<line.length();i++)
            switch(line.charAt(i))
            {
             case '\\':                     // ESC-Zeichen entfernen
                if (i+1<line.length())
                {
                    word.append(line.charAt(++i));
                }
                break;
             case '-':                      // Minuszeichen nicht zeichnen (nur fuer Trennung)
                word.append(InlineCharacter.ExtraCharHyphen);
                break;
             default:
                word.append(line.charAt(i));
                break;
            }
        return StringTools.ReplaceEscapedUnicodeString(word.toString());
    }
    
}

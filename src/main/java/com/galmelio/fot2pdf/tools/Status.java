package com.galmelio.fot2pdf.tools;

/**
 * This class centralized all kinds of status message functions.
 * It is used by virtually all other classes in fot2pdf for console text I/O.
 */


public class Status
{
    private static int lastlen=0; 
    private static String laststring="";
    
    public static void println(String line)
    {
        if (line.equals(laststring) && lastlen==0) return;
        print(line);    
        System.out.println();
	lastlen=0;
    }
        
    public static void print(String line)
    {
        if (line.equals(laststring)) return;
        System.out.print(line);
	// A leading '\r' rewrites the current line. If the old text was longer, spaces and a reprint
	// cover its tail, e.g. 30 old characters and 20 new give 10 spaces.
	if (line.startsWith("\r"))
	 {
         lastlen-=(line.length()-1); 
         if (lastlen>0)
         {
          System.out.print(StringTools.sumstring(' ',lastlen));
          System.out.print(line);
         }
         lastlen=line.length()-1;
         }
	else
	 {
	 lastlen+=line.length();
         }
	laststring=line;
    }    
    
}

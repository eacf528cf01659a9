/*
 * Static debug log. start() opens the named file only while the flag is set and records the start
 * time. add() writes lines while enabled. close() writes the elapsed time and turns logging off.
 * When the flag is on, start() must come before add(), since pout is only created there.
 */
package com.galmelio.fot2pdf.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Debugfile {

    private static boolean debugflag = false;
    private static PrintStream pout;

    public static void setdebugflag(boolean flag) {
        debugflag = flag;
    }

    public static boolean getdebugflag() {
        return debugflag;
    }

    static long starttime;

    public static void start(String name) {
        if (!Debugfile.getdebugflag()) return;
        try {
            // The file is opened in append mode with autoflush, so earlier runs are kept and each
            // line is flushed.
            pout = new PrintStream(new FileOutputStream(name,true),true); 

            GregorianCalendar rightNow = new GregorianCalendar();
            // Calendar months are zero-based, hence the +1. Fields are not zero-padded, so five
            // past nine prints as 9:5.
            String rightNowString = Integer.toString(rightNow.get(Calendar.YEAR)) + '-' + 
                                    (rightNow.get(Calendar.MONTH) + 1) + '-' + 
                                    rightNow.get(Calendar.DAY_OF_MONTH) + ' ' + 
                                    rightNow.get(Calendar.HOUR_OF_DAY) + ':'  +
                                    rightNow.get(Calendar.MINUTE) + ':' + 
                                    rightNow.get(Calendar.SECOND);
            pout.println("Debugging started on "+rightNowString);
            
            starttime = System.currentTimeMillis();
            
        } catch (IOException e) {
            Status.println("\rERROR! Could not write "+name+"!");
            debugflag = false;
        }
    }

    public static void add(String s) {
        if (Debugfile.getdebugflag()) {
            pout.println(s);
        }
    }

    public static void close() {
        if (!Debugfile.getdebugflag()) return;
        // Integer division truncates, so 2999 ms reports 0s and 3999 ms reports 3s.
        pout.println("Debugging ended, running time:  "+(System.currentTimeMillis() - starttime)/1000+"s");
        pout.println("------------------------------------------------------------------------------");
        pout.close();
        // The flag is cleared, so it must be set again before a new start().
        debugflag = false;
    }
}

// Local Variables:
// mode: java
// End:

/*
 * Numeric and file helpers: truncation to three or six decimals, compact six-decimal formatting,
 * integer parsing that falls back to 0, and a check for an existing regular file.
 */
package com.galmelio.fot2pdf.tools;

import java.io.File;

public class GenericTools {

    public static double round3(double val) {
        // The long cast truncates toward zero instead of rounding: 1.23456 becomes 1.234, and
        // -1.2349 becomes -1.234.
        return (long) (val*1000) / 1000.0;
    }

    public static double round6(double val) {
        return (long) (val*1000000) / 1000000.0;
    }

    public static String round6string(double val) {
        if (val == 0) return "0";

        // Zero padding keeps at least seven digits before the point is inserted. Trace for 0.5:
        // "0000000500000" becomes "0000000.500000", then ".500000", then ".5", and finally "0.5".
        StringBuffer x = new StringBuffer("0000000"+Long.toString((long)(val * 1000000)));

        x.insert(x.length() - 6, '.');

    // Skip...
        while (x.charAt(0) == '0')
            x.deleteCharAt(0); // Drop only from start

        while (x.charAt(x.length() -1) == '0')
            x.deleteCharAt(x.length() -1); // Drop only from end

    // Leading zero for pure fractions
        if (x.charAt(0) == '.')
            x.insert(0, '0');
    
        return x.toString();
    }

    public static int readint(String info) {
        int val = 0;
        try {
            // Text that does not parse as an int returns 0.
            val = Integer.parseInt(info.trim());
        } catch (NumberFormatException e) {}
        return val;
    }

    public static boolean existsFile(String filename) {
        File testfile = new File(filename);
        return testfile.exists() && testfile.isFile();
    }
}

// Local Variables:
// mode: java
// End:

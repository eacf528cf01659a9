/*
 * Decoders can be chained. A decoder with no base owns a queue of ints filled by pushencodedbyte.
 * A decoder built on a base forwards end, count and reads down the chain to that root. Bytes are
 * read back in the order they were pushed.
 */
package com.galmelio.fot2pdf.pdf;

import java.util.Vector;

class PDFstreamdecoder {

    protected PDFstreamdecoder basedecoder;
    private Vector datavector;

    public PDFstreamdecoder() {
        this(null);
    }

    public PDFstreamdecoder(PDFstreamdecoder base) {
        basedecoder = base;
        // Only the root decoder allocates the vector, so pushencodedbyte must only be called on a
        // decoder built without a base.
        if (basedecoder == null)
            datavector = new Vector();
    }

    public void end() {
        if (basedecoder != null) {
          basedecoder.end();
        }
    }

    public int count() {
        if (basedecoder == null)
            return datavector.size();
        return basedecoder.count();
    }

    /**
     * Each call removes and returns the oldest value. Calling it on an empty queue makes
     * Vector.remove throw.
     */
    public int getdecodedbyte() {
        if (basedecoder == null)
            // Queue fashion retrieve...
            return ((Integer) datavector.remove(0)).intValue();
        
        return basedecoder.getdecodedbyte();
    }

    /**
     * Unlike getdecodedbyte, this reads the queue without draining it, casting each int to a char.
     */
    public String getdecodedstring() {
        if (basedecoder == null) {
            int n = count();
            char cb[] = new char[n];
            int i = 0;
            for (i=0; i <n; i++) {
                cb[i] = (char)((Integer)(datavector.elementAt(i))).intValue();
            }
            return new String(cb);
        }
        
        return basedecoder.getdecodedstring();
    }

    public void pushencodedbyte(int what) {
        datavector.addElement(new Integer(what));
    }

}

// Local Variables:
// mode: java
// End:

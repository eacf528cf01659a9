/*
 * Keeps the node, inherited characteristics and text state recorded for a score, so they can be
 * read back together later. Setting the marker also applies the node's attributes to the supplied
 * characteristics object.
 */
package com.galmelio.fot2pdf.formatter.attachmentmarkers;

import com.galmelio.fot2pdf.formatter.DSSSL_InheritedCharacteristics;
import com.galmelio.fot2pdf.formatter.TextState;
import com.galmelio.fot2pdf.xml.xmlnode;

public class ScoreMarker {

    private xmlnode scoreNode = null;
    private DSSSL_InheritedCharacteristics scoreic = null;
    private TextState scorets = null;

    /**
     * Leaves all three fields null until setScoreMarker is called.
     */
    public ScoreMarker() {
    }

    public ScoreMarker(xmlnode node, DSSSL_InheritedCharacteristics ic, TextState ts) {
        setScoreMarker(node, ic, ts);
    }

    public void setScoreMarker(xmlnode node, DSSSL_InheritedCharacteristics ic, TextState ts) {
        this.scoreNode = node;
        this.scoreic = ic;
        this.scorets = ts;
        // Mutates the caller's characteristics object rather than a copy, so the stored scoreic
        // already reflects the node's attributes.
        ic.updatebyxmlnode(node);
    }

    public xmlnode getScoreNode() {
        return scoreNode;
    }

    public DSSSL_InheritedCharacteristics getScoreIC() {
        return scoreic;
    }

    public TextState getScoreTS() {
        return scorets;
    }
}

/*
 * Reads sideline attributes from a node into its own fresh characteristics, then emits PDF
 * operators that draw a vertical line at a fixed distance before and/or after a display box's
 * content. The line's length is the height of the box's middle part, and the result is added to
 * the box as a graphics content box.
 */
package com.galmelio.fot2pdf.formatter.attachmentmarkers;

import com.galmelio.fot2pdf.formatter.DSSSL_InheritedCharacteristics;
import com.galmelio.fot2pdf.formatter.DSSSL_ParsedAttributes;
import com.galmelio.fot2pdf.formatter.Formatter;
import com.galmelio.fot2pdf.formatter.contentboxes.GraphicsContentBox;
import com.galmelio.fot2pdf.formatter.displayboxes.DisplayBox;
import com.galmelio.fot2pdf.tools.GenericTools;
import com.galmelio.fot2pdf.xml.xmlnode;

/**
 * Draws a sideline alongside a DisplayBox. The attributes are read in from
 * the node, then apply() is called upon the DisplayBox.
 */
public class SidelineMarker {

    /**
     * Default of 4 is kept when the node has no sideline-sep attribute.
     */
    private double slsep = 4; // sideline-sep
    /**
     * Expected values are start, end or both; anything else makes apply draw no line.
     */
    private String slside = "start"; // sideline-side
    private DSSSL_InheritedCharacteristics ic = new DSSSL_InheritedCharacteristics();

    public SidelineMarker(xmlnode node) {
        // Starts from default characteristics, so only this node's own attributes shape the line
        // style.
        ic.updatebyxmlnode(node);
        String value = node.getAttribute("sideline-sep");
        if (value != null) {
            slsep = DSSSL_ParsedAttributes.readlen(value);
        }
        value = node.getAttribute("sideline-side");
        if (value != null) {
            slside = value;
        }
    }

    /**
     * Called on to draw the lines on each side as requested.
     */
    public void apply(DisplayBox box) {
        String s = "";
        // "q" saves the graphics state, the cm matrix shifts the origin horizontally, and "Q"
        // restores it. For example, with a separation of 4 the line sits at x = -4.
        if (slside.equals("start") || slside.equals("both")) {
            s = s + " q 1 0 0 1 " + GenericTools.round6string(-slsep) + " 0 cm "
                    + Formatter.makeLineDrawString(ic, box.getHeight(DisplayBox.MiddleBox), 'v') + " Q";
        }
        if (slside.equals("end") || slside.equals("both")) {
            // The end line is offset by the box width plus the separation: a 100-wide box with
            // separation 4 puts it at x = 104.
            s = s + " q 1 0 0 1 " + GenericTools.round6string(box.getWidth() + slsep) + " 0 cm "
                + Formatter.makeLineDrawString(ic, box.getHeight(DisplayBox.MiddleBox), 'v') + " Q";
        }
        // An unrecognised side leaves s empty, yet an empty graphics box is still added.
        box.addContentBox(new GraphicsContentBox(s));
    }
}

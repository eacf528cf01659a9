package com.galmelio.fot2pdf.formatter.contentboxes;

/**
 * A box that spans a stretch of a line, such as a link or a score. Justification widens it by the
 * extra spacing of the spaces and characters it spans.
 */
public abstract class FlowingContentBox extends AnyContentBox
{
    private double width;
    private double height;

    /**
     * Only the x offset is applied; the box's own vertical position is left unchanged. Height is
     * fixed here; only the width can change later.
     */
    public FlowingContentBox(double movex, double startwidth, double startheight)
    {
        moveby(movex, 0);
        width = startwidth;
        height = startheight;
    }

    public double getWidth()
    {
        return width;
    }

    /**
     * Justification widens the box through this setter by the extra spacing it spans.
     */
    public void setWidth(double newwidth)
    {
        width = newwidth;
    }

    public double getHeight()
    {
        return height;
    }
}

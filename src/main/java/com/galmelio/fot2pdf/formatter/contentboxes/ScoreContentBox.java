/*
 * Marks a horizontal span to be scored, keeping the ScoreMarker whose node, text state and
 * characteristics later decide how its line is drawn.
 */
package com.galmelio.fot2pdf.formatter.contentboxes;

import com.galmelio.fot2pdf.formatter.attachmentmarkers.ScoreMarker;

public class ScoreContentBox extends FlowingContentBox
{
    private ScoreMarker scoremarker;
    
    public ScoreContentBox(double movex,double startwidth,double startheight,ScoreMarker newScoreMarker)
    {
        super(movex,startwidth,startheight);
        scoremarker = newScoreMarker;
    }    
    
    public ScoreMarker getScoreMarker()
    {
        return scoremarker;
    }    
}

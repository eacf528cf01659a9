/*
 * Holds process-wide formatting switches as static fields with plain getters and setters, so every
 * caller shares one value: link highlighting starts on, page balancing starts off, and the
 * line-breaking warning level starts at 3.
 */
package com.galmelio.fot2pdf.formatter;

public class FormatterParameters {
	/**
	 * TextState reads this flag to decide whether text with a link destination is written in the
	 * fixed link colour.
	 */
	private static boolean linkhighlightingflag=true;
	private static boolean balancepagesflag=false;
	private static double  warntolerance=3;
	
	public static void setBalancePagesFlag(boolean inflag) {
		balancepagesflag=inflag;
	}
	
	public static boolean getBalancePagesFlag() {
		return balancepagesflag;
	}
	
	public static void setLinkHighlightingFlag(boolean inflag) {
		linkhighlightingflag=inflag;
	}
	
	public static boolean getLinkHighlightingFlag() {
		return linkhighlightingflag;
	}
	
	public static void setLineBreakingWarnLevel(double inlevel) {
		warntolerance=inlevel;
	}
	
	public static double getLineBreakingWarnLevel() {
		return warntolerance;
	}

}

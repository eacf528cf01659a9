package com.galmelio.fot2pdf.formatter;

import com.galmelio.fot2pdf.tools.Status;

/**
 * Basisklasse fuer DSSSL_InheritedCharacteristics
 * @see DSSSL_InheritedCharacteristics
 * */
public abstract class DSSSL_ParsedAttributes implements Cloneable
{
	/**
	 * Manche Werte in den DSSSL-FO-Characteristics folgen der Syntax
	 * <wert>pt und können als double Wert in PostScript-Points
	 * eingelesen werden; ungueltige Zahlen ergeben 0
	 * */
	public static double readlen(String info)
	{
		// The text must contain "pt". Without it, ptpos is -1 and substring throws
		// StringIndexOutOfBoundsException, which is not caught here. "12.5pt" gives 12.5, and
		// "abcpt" gives 0 with a warning.
		int ptpos = info.indexOf("pt");
		double len;
		try
		{
			len = Double.parseDouble(info.substring(0, ptpos));
		}
		catch (NumberFormatException e)
		{
			Status.println("\rWARNING! Invalid length-attribute found (" + info + ")! Ignored!");
			len = 0;
		}
		return len;
	}

	/**
	 * Gibt einen Wert als Integer zurueck
	 */
	public static int readint(String info)
	{
		int val = 0;
		try
		{
			// Surrounding spaces are removed, so " 3 " gives 3. Invalid text gives 0 and a
			// warning.
			val = Integer.parseInt(info.trim());
		}
		catch (NumberFormatException e)
		{
			Status.println("\rWARNING! Invalid integer-attribute found (" + info + ")! Ignored!");
		}
		return val;
	}

	/**
	 * Flache Kopie des Objekts; liefert null, wenn das Klonen nicht unterstuetzt wird.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, because this class implements Cloneable.
			return null;
		}
	}

}

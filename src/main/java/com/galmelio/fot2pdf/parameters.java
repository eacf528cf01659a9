package com.galmelio.fot2pdf;

/**
 * Programmversion und globale Variablen
 */
public class parameters
{
	/**
	 * Stays empty until -D is given.
	 */
	private static String basedir = "";
	private static String programversion = "1.02";

	/**
	 * Gibt String mit aktueller Programmversion zurück
	 */
	public static String getProgramVersion()
	{
		return programversion;
	}

	/**
	 * Verzeichnis für Hilfsdateien setzen; hängt bei Bedarf einen "/" an
	 */
	public static void setBaseDirectory(String dirname)
	{
		basedir = dirname;
		// "fonts" becomes "fonts/" and "C:\fonts\" is kept as it is. An empty name becomes "/".
		if (!basedir.endsWith("/") && !basedir.endsWith("\\"))
		{
			basedir = basedir.concat("/");
		}
	}

	/**
	 * Verzeichnis für Hilfsdateien bekommen
	 */
	public static String getBaseDirectory()
	{
		return basedir;
	}
}

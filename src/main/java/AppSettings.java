/*******************************************************************************
 * Platform dependent settings, set once at startup.
 *******************************************************************************
 */
public final class AppSettings
{
	public static String languageCode = "l";
	public static boolean multiLanguage = false;
}

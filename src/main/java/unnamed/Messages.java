/*
 * Looks up user interface texts by key in the "messages" resource bundle, which is loaded once for
 * the default locale when the class loads. A missing key throws MissingResourceException.
 */
package unnamed;

import java.util.Locale;
import java.util.ResourceBundle;

/** The user interface texts, from the messages bundle. */
public final class Messages
{
    private static final ResourceBundle bundle = ResourceBundle.getBundle("messages");

    public Messages() {}

    public static String get(String key)
    {
        return bundle.getString(key);
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
}

// Stand-in for the agent library's message lookup in its resource bundles.
package oracle.wsm.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class CommonUtil {

    public static String getLocalizedMessage(String bundle, Locale locale, String key, Object[] args) {
        return MessageFormat.format(ResourceBundle.getBundle(bundle, locale).getString(key), args);
    }
}

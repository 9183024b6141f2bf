package sk.obdelio.app.kalendarpl.contactslist.util;

import android.os.Build;

/**
 * Platform version checks. They need no Context, so static initialisers can use them.
 */
public class Utils {

    /**
     * Only static checks live here, so the private constructor stops instances. Each check uses
     * >=, so later releases pass too.
     */
    private Utils() {}

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}

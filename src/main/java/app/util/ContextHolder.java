/*
 * Keeps one process-wide Context in a package-visible static field; the setter refuses null by
 * throwing NullPointerException.
 */
package app.util;

import android.content.Context;

public abstract class ContextHolder {

    static Context context;

    public static void setContext(Context context) {
        if (context != null) {
            ContextHolder.context = context;
            return;
        }
        throw new NullPointerException();
    }
}

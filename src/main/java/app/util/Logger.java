/*
 * Static wrapper over android.util.Log that drops every message unless logging is enabled, then
 * filters by a minimum level and prefixes a global tag. enable and disable set both the flag and
 * the level (DEBUG or ASSERT), so a later enable overrides any earlier setLevel. Varargs calls
 * join their arguments with spaces through format.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

public abstract class Logger {

    /**
     * Logging starts off; the INFO level set here matters only if setLevel and the flag are
     * changed without calling enable, which resets the level to DEBUG.
     */
    private static boolean enabled = false;
    private static int level = Log.INFO;

    private static String tag = "";

    public static void setTag(String t) {
        tag = t;
    }

    /**
     * With tag "App", a call tagged "Net" logs under "[App]-[Net] ", because format appends a
     * trailing space.
     */
    private static String tagFor(String msg) {
        if (TextUtils.isEmpty(tag)) {
            return msg;
        }
        return format("[" + tag + "]-[" + msg + "]");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static String format(Object... args) {
        // Each argument is followed by one space and a null prints as " null ", so ("a", null)
        // gives "a  null  ".
        if (args == null || args.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (arg != null) {
                sb.append(arg.toString());
            } else {
                sb.append( " null ");
            }
            sb.append(" ");
        }
        return sb.toString();
    }

    public static void log(String msg) {
        if(!enabled){
            return;
        }
        // Routed through info under the fixed tag "Logger", so it also needs the level at or below
        // INFO.
        info("Logger", msg);
    }

    public static void setLevel(int l) {
        level = l;
    }

    public static void enable() {
        enabled = true;
        setLevel(Log.DEBUG);
    }

    public static void disable() {
        enabled = false;
        setLevel(Log.ASSERT);
    }


    public static void trace(String tag, Object... msg) {
        if(!enabled){
            return;
        }
        if (msg == null) {
            return;
        }
        // Uses the DEBUG threshold but writes at verbose priority.
        if (level <= Log.DEBUG) {
            Log.v(tagFor(tag), format(msg));
        }
    }


    public static void debug(String tag, String msg) {
        if(!enabled){
            return;
        }
        if (msg == null) {
            return;
        }
        if (level <= Log.DEBUG) {
            Log.d(tagFor(tag), msg);
        }
    }

    public static void debugWithThrowable(String tag, String msg, Throwable tr) {
        if(!enabled){
            return;
        }
        // Skips only when both the message and the throwable are null; a null message with a
        // throwable still logs.
        if (msg == null && tr == null) {
            return;
        }
        if (level <= Log.DEBUG) {
            Log.d(tagFor(tag), msg, tr);
        }
    }

    public static void verbose(String tag, Object... msg) {
        if(!enabled){
            return;
        }
        if (msg == null) {
            return;
        }
        // Gated at INFO rather than DEBUG, so it still prints where trace is filtered out.
        if (level <= Log.INFO) {
            Log.v(tagFor(tag), format(msg));
        }
    }

    public static void info(String tag, String msg) {
        if(!enabled){
            return;
        }
        if (msg == null) {
            return;
        }
        if (level <= Log.INFO) {
            Log.i(tagFor(tag), msg);
        }
    }

    public static void infoWithThrowable(String tag, String msg, Throwable tr) {
        if(!enabled){
            return;
        }
        if (msg == null && tr == null) {
            return;
        }
        if (level <= Log.INFO) {
            Log.i(tagFor(tag), msg, tr);
        }
    }


    public static void error(String tag, String msg) {
        if(!enabled){
            return;
        }
        if (msg == null) {
            return;
        }
        if (level <= Log.ERROR) {
            Log.e(tagFor(tag), msg);
        }
    }


    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        if(!enabled){
            return;
        }
        if (msg == null && tr == null) {
            return;
        }
        // The ERROR threshold lets these through at every level except ASSERT, which disable sets
        // together with the off flag.
        if (level <= Log.ERROR) {
            Log.e(tagFor(tag), msg, tr);
        }
    }


}

/*
 * Filters and routes leveled log messages by name. Each name may have its own LogInfo in a map
 * keyed by the name's hashCode, and an unregistered name falls back to a root entry at level 3. A
 * message passes when the entry's level is at least the message level, where error is 1, info 2
 * and trace 3. Passing messages are formatted with TextFormat, written to the Android log and
 * dispatched to the appenders added through addAppender.
 */
package l;

import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.util.FastMap;
import com.syvino.mobile.util.TextFormat;

import java.io.PrintWriter;

public class Log {

    protected static PrintWriter writer;
    /**
     * Keyed by name.hashCode(), so two names with equal hashes share one entry.
     */
    protected static FastMap logs = new FastMap();
    protected static LogInfo root;
    protected static Dispatchables APPENDER;

    static {

        // Level 3 lets unregistered names log at all three levels, trace included.
        root = new LogInfo("root", "root logger", 3);
        APPENDER = new Dispatchables();
    }

    public static void addAppender(IDispatchable appender) {
        APPENDER.add_dispatchable(appender);
    }

    public static void addLogger(String name, String description) {

        // Starts at level 1, so a newly added logger emits only errors until setLogLevel raises
        // it.
        LogInfo info = new LogInfo(name, description, 1);
        logs.set(name.hashCode(), info);
    }

    /**
     * Names never passed to addLogger are ignored here and keep using the root's level.
     */
    public static void setLogLevel(String name, int level) {

        LogInfo info = (LogInfo) logs.get(name.hashCode());
        if (info != null) {
            info.level = level;
        }
    }

    public static void error(String name, Throwable t, String message, Object[] args) {
        log(name, 1, t, message, args);
    }

    public static void info(String name, String message, Object[] args) {
        log(name, 2, null, message, args);
    }

    public static void info(String name, String message, Object arg1) {
        log(name, 2, null, message, new Object[]{arg1});
    }

    public static void info(String name, String message, Object arg1, Object arg2) {
        log(name, 2, null, message, new Object[]{arg1, arg2});
    }

    public static void info(String name, String message, Object arg1, Object arg2, Object arg3) {
        log(name, 2, null, message, new Object[]{arg1, arg2, arg3});
    }

    public static void trace(String name, String message, Object[] args) {
        log(name, 3, null, message, args);
    }

    public static void trace(String name, String message) {
        log(name, 3, null, message, null);
    }

    public static void trace(String name, String message, Object arg1) {
        log(name, 3, null, message, new Object[]{arg1});
    }

    public static void trace(String name, String message, Object arg1, Object arg2) {
        log(name, 3, null, message, new Object[]{arg1, arg2});
    }

    public static void trace(String name, String message, Object arg1, Object arg2, Object arg3) {
        log(name, 3, null, message, new Object[]{arg1, arg2, arg3});
    }

    public static boolean is_error(String name) {
        return is_loggable(name, 1);
    }

    public static boolean is_info(String name) {
        return is_loggable(name, 2);
    }

    public static boolean is_trace(String name) {
        return is_loggable(name, 3);
    }

    /**
     * For example, trace on a name added with addLogger compares its entry's 1 against 3 and is
     * dropped, while the same call on an unregistered name passes with root's 3.
     */
    private static void log(String name, int level, Throwable e, String message, Object[] args) {

        LogInfo log = (LogInfo) logs.get(name.hashCode());
        if (log == null) {
            log = root;
        }

        if (log.level >= level) {

            // Formatting happens only after the level check, so filtered calls skip its cost.
            message = TextFormat.format(message, args);

            android.util.Log.d("Engine",name+", "+message);
            // Appenders receive the logger name, the formatted message and the throwable, which is
            // null except on the error path.
            APPENDER.invoke(90010, 0, 0, 0, name, message, e);
        }
    }

    /**
     * Uses the same fallback and comparison as log, letting callers skip building arguments for
     * messages that would be filtered.
     */
    public static boolean is_loggable(String name, int level) {

        boolean log = false;

        if (APPENDER != null) {

            LogInfo info = (LogInfo) logs.get(name.hashCode());
            if (info == null) {
                info = root;
            }

            if (info.level >= level) {
                log = true;
            }
        }

        return log;
    }
}

/*
 * Writes Android log lines tagged with the calling class and prefixed with the caller's line
 * number and method name, filtered by a bitmask of enabled levels. Each level method checks its
 * bit in enabledFlags and hands off to logWithLevel. logWithLevel uses getCallerInfo to find the
 * first stack frame outside this class, then formats the argument by its kind. print and
 * logStackTrace write directly and ignore the flags. setStartTime and logElapsedTime share one
 * static start time for simple timing.
 */
package com.solmevo.trial.util;

import android.util.Log;

import java.lang.reflect.Array;

public class Logger {

    /**
     * Logs the arguments, separated by commas, under the tag "print".
     */
    public static void print(Object... objs) {
        // Each argument goes through StringBuilder.append, so a null element appears as the text
        // null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objs.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(objs[i]);
        }
        Log.v("print", sb.toString());
    }

    /**
     * Each level owns one bit (1, 2, 4, 8 and 16), so FLAG_ALL is 31 and levels combine with |.
     */
    public static final int FLAG_VERBOSE = 1;

    public static final int FLAG_DEBUG = 1 << 1;

    public static final int FLAG_INFO = 1 << 2;

    public static final int FLAG_WARN = 1 << 3;

    public static final int FLAG_ERROR = 1 << 4;

    public static final int FLAG_NONE = 0;

    public static final int FLAG_ALL = FLAG_VERBOSE | FLAG_DEBUG | FLAG_INFO | FLAG_WARN | FLAG_ERROR;

    /**
     * All levels stay on until setEnabledFlags changes this.
     */
    private static int enabledFlags = FLAG_ALL;




    /**
     * Fully qualified name, compared against each stack frame so that this class's own frames are
     * skipped while searching for the caller.
     */
    private static String className = Logger.class.getName();




    private Logger() {
    }




    public static void verbose() {
        // A null argument logs only the location, such as 42[onCreate].
        verbose(null);
    }

    public static void verbose(Object obj) {
        if ((enabledFlags & FLAG_VERBOSE) != 0) {
            logWithLevel(Log.VERBOSE, obj);
        }
    }




    public static void debug() {
        debug(null);
    }

    public static void debug(Object obj) {
        if ((enabledFlags & FLAG_DEBUG) != 0) {
            logWithLevel(Log.DEBUG, obj);
        }
    }




    public static void info() {
        info(null);
    }

    public static void info(Object obj) {
        if ((enabledFlags & FLAG_INFO) != 0) {
            logWithLevel(Log.INFO, obj);
        }
    }




    public static void warn() {
        warn(null);
    }

    public static void warn(Object obj) {
        if ((enabledFlags & FLAG_WARN) != 0) {
            logWithLevel(Log.WARN, obj);
        }
    }




    public static void error() {
        error(null);
    }

    public static void error(Object obj) {
        if ((enabledFlags & FLAG_ERROR) != 0) {
            logWithLevel(Log.ERROR, obj);
        }
    }




    private static String[] getCallerInfo() {
        // Index 0 is getCallerInfo, 1 is logWithLevel and 2 is the level method. For a no-argument
        // call such as error(), frame 3 is error() itself; the class check skips it, so frame 4 is
        // reported.
        StackTraceElement[] stes = new Throwable().getStackTrace();

        // start @3, which is the caller of logxxx() method
        for (int i = 3; i < stes.length; i++) {
            String callerClassName = stes[i].getClassName();
            // skip frames of this class
            if (!className.equals(callerClassName)) {
                String[] callerInfo = new String[3];

                // For com.example.Main$1 this yields Main, followed by the method name and the
                // line number as text.
                String simpleName = callerClassName.substring(callerClassName.lastIndexOf('.') + 1);
                // strip the inner class suffix, keeping the outer class name
                int outerIndex = simpleName.indexOf('$');
                callerInfo[0] = outerIndex > 0 ? simpleName.substring(0, outerIndex) : simpleName;
                callerInfo[1] = stes[i].getMethodName();
                callerInfo[2] = String.valueOf(stes[i].getLineNumber());

                return callerInfo;
            }
        }
        // Reached only when every frame belongs to this class; the tag and message then contain
        // the text null.
        return new String[]{null, null, null};
    }




    private static void logWithLevel(int level, Object obj) {
        String[] callerInfo = getCallerInfo();

        String tag = "[" + callerInfo[0] + "]";
        String msg = callerInfo[2] + "[" + callerInfo[1] + "]";

        // A Throwable gets its full stack trace after a newline, while null adds nothing past the
        // location.
        if (obj == null || obj instanceof Throwable) {
            if (obj != null) {
                msg += "\n" + Log.getStackTraceString((Throwable) obj);
            }
        } else if (obj.getClass().isArray()) {
            int len = Array.getLength(obj);
            String objClassName = obj.getClass().getSimpleName();
            // Rewrites the simple name to carry the length, so an int array of five gives int[5].
            // Only the first element is printed, after a colon; for example, an array of a and b
            // gives String[2]: a.
            objClassName = objClassName.substring(0, objClassName.length() - 1) + len + "]";
            msg += objClassName;

            if (len > 0) {
                obj = Array.get(obj, 0);
                if (obj != null) {
                    msg += ": " + obj.toString();
                }
            }
        } else {
            // Any other object is appended through its toString, e.g. 12 for a Long.
            msg += obj;
        }

        printLine(level, tag, msg, null);
    }




    private static void printLine(int level, String tag, String msg, Throwable tr) {
        // Log.println takes the level constant directly, so VERBOSE through ERROR map onto
        // Android's priorities.
        Log.println(level, tag, msg);
    }




    /**
     * @param flags combination of FLAG_*
     */
    public static void setEnabledFlags(int flags) {
        // Bits outside the five levels are dropped, so 0xFF is stored as 31, and FLAG_NONE turns
        // every level method off.
        enabledFlags = flags & FLAG_ALL;
    }




    /**
     * Milliseconds as from System.currentTimeMillis; zero means no start time has been set yet.
     */
    private static long startTime;

    /**
     * @param time start time in milliseconds
     */
    public static void setStartTime(long time) {
        startTime = time;

        // Logs only the caller's location at debug level, marking where timing began.
        debug();
    }

    /**
     * Logs the milliseconds passed since the start time.
     */
    public static void logElapsedTime() {
        long currentTime = System.currentTimeMillis();

        // Without an earlier setStartTime, the first call starts the clock here and logs 0.
        if (startTime == 0) {
            startTime = currentTime;
        }

        long time = currentTime - startTime;
        debug(time);
    }

    /**
     * Logs the current call stack, one frame per line.
     */
    public static void logStackTrace() {
        StackTraceElement[] stes = new Throwable().getStackTrace();

        StringBuilder sb = new StringBuilder();

        // Index 0 is this method and is skipped, so at most 99 frames are printed.
        int len = Math.min(100, stes.length);
        for (int i = 1; i < len; i++) {
            sb.setLength(0);
            sb.append(i).append("@").append(stes[i].getMethodName()).append('\t').append(stes[i].getLineNumber());

            String clsName = stes[i].getClassName();
            clsName = clsName.substring(clsName.lastIndexOf('.') + 1);

            // The direct caller's frame is logged at INFO and deeper frames at VERBOSE. Each is
            // tagged with the simple class name and formatted like 1@onCreate, a tab, then 42.
            printLine(i == 1 ? Log.INFO : Log.VERBOSE, clsName, sb.toString(), null);
        }
    }
}

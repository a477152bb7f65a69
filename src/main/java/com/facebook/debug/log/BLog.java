/*
 * Forwards each call to the LoggingDelegate in a public static field. The method name fixes the
 * Log level that is checked, and setLogLevel moves the threshold inside that delegate, so BLog
 * keeps no filter state of its own. Varargs forms format through StringFormatUtil with Locale.US.
 * A pattern that fails to format is logged as the raw pattern followed by the argument list.
 */
package com.facebook.debug.log;

import android.util.Log;

import com.facebook.common.logging.LoggingDelegate;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.infer.annotation.Nullsafe;

/**
 * Static logging facade. Messages below the level set by {@link #setLogLevel} are dropped here;
 * a message is formatted only when arguments are given.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class BLog {

  /**
   * Public and mutable: assigning it redirects every later call, and reads are not synchronized.
   */
  public static LoggingDelegate sLoggingDelegate = DefaultLoggingDelegate.sInstance;

  private BLog() {}

  public static void setLogLevel(int level) {
    sLoggingDelegate.setMinimumLoggingLevel(level);
  }

  private static String format(String msg, Object... args) {
    // With no arguments the text goes out verbatim, so a '%' in it is not read as a format
    // specifier; format("50%% done") returns "50%% done" unchanged.
    return args.length == 0 ? msg : StringFormatUtil.formatStrLocaleSafe(msg, args);
  }

  public static void d(String tag, String msg) {
    if (sLoggingDelegate.isLoggable(Log.DEBUG)) {
      sLoggingDelegate.d(tag, msg);
    }
  }

  public static void d(String tag, String msg, Object... args) {
    if (sLoggingDelegate.isLoggable(Log.DEBUG)) {
      sLoggingDelegate.d(tag, format(msg, args));
    }
  }

  /**
   * d(tag, "x %s", t) resolves to this non-varargs overload rather than to the varargs one, so the
   * message is sent unformatted and the throwable is not taken as a format argument.
   */
  public static void d(String tag, String msg, Throwable t) {
    if (sLoggingDelegate.isLoggable(Log.DEBUG)) {
      sLoggingDelegate.d(tag, msg, t);
    }
  }

  /**
   * The Throwable comes before the pattern so it cannot be mistaken for a format argument; it is
   * formatted only after the level check and handed to the delegate last.
   */
  public static void d(String tag, Throwable t, String msg, Object... args) {
    if (sLoggingDelegate.isLoggable(Log.DEBUG)) {
      sLoggingDelegate.d(tag, format(msg, args), t);
    }
  }

  public static void i(String tag, String msg) {
    if (sLoggingDelegate.isLoggable(Log.INFO)) {
      sLoggingDelegate.i(tag, msg);
    }
  }

  public static void i(String tag, String msg, Object... args) {
    if (sLoggingDelegate.isLoggable(Log.INFO)) {
      sLoggingDelegate.i(tag, format(msg, args));
    }
  }

  public static void w(String tag, String msg) {
    if (sLoggingDelegate.isLoggable(Log.WARN)) {
      sLoggingDelegate.w(tag, msg);
    }
  }

  public static void w(String tag, String msg, Object... args) {
    if (sLoggingDelegate.isLoggable(Log.WARN)) {
      sLoggingDelegate.w(tag, format(msg, args));
    }
  }

  public static void w(String tag, String msg, Throwable t) {
    if (sLoggingDelegate.isLoggable(Log.WARN)) {
      sLoggingDelegate.w(tag, msg, t);
    }
  }

  /**
   * Same shape as the debug form: the pattern is formatted only when WARN is loggable.
   */
  public static void w(String tag, Throwable t, String msg, Object... args) {
    if (sLoggingDelegate.isLoggable(Log.WARN)) {
      sLoggingDelegate.w(tag, format(msg, args), t);
    }
  }

  public static void e(String tag, String msg) {
    if (sLoggingDelegate.isLoggable(Log.ERROR)) {
      sLoggingDelegate.e(tag, msg);
    }
  }

  public static void e(String tag, String msg, Object... args) {
    if (sLoggingDelegate.isLoggable(Log.ERROR)) {
      sLoggingDelegate.e(tag, format(msg, args));
    }
  }

  public static void e(String tag, String msg, Throwable t) {
    if (sLoggingDelegate.isLoggable(Log.ERROR)) {
      sLoggingDelegate.e(tag, msg, t);
    }
  }

  /**
   * Same shape as the debug form: the pattern is formatted only when ERROR is loggable.
   */
  public static void e(String tag, Throwable t, String msg, Object... args) {
    if (sLoggingDelegate.isLoggable(Log.ERROR)) {
      sLoggingDelegate.e(tag, format(msg, args), t);
    }
  }
}

/*
 * Receives BLog's traffic: BLog calls isLoggable with an android.util.Log level before each
 * message, then passes the tag, the finished message text and any Throwable to the method for that
 * level.
 */
package com.facebook.common.logging;

/** Where BLog sends its messages. */
public interface LoggingDelegate {
  void setMinimumLoggingLevel(int level);

  boolean isLoggable(int level);

  void v(String tag, String msg);

  void d(String tag, String msg);

  void d(String tag, String msg, Throwable t);

  void i(String tag, String msg);

  void w(String tag, String msg);

  void w(String tag, String msg, Throwable t);

  void e(String tag, String msg);

  void e(String tag, String msg, Throwable t);

  void wtf(String tag, String msg);

  void wtf(String tag, String msg, Throwable t);
}

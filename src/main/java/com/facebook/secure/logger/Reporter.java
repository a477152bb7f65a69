package com.facebook.secure.logger;

import javax.annotation.Nullable;

/** Common interface for reporting Exceptions related to Secure Components. */
public interface Reporter {
  /**
   * @param type type of Exception
   * @param msg error message
   * @param e The exception that caused the failure, may be null
   */
  void report(String type, String msg, @Nullable Throwable e);
}

/*
 * Appends time-stamped lines to one text file per day in a single log directory and echoes each
 * line to the console.
 */
package com.obvolor.sms.receiver;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
  private String logDir;
  private static Log log;
    private Log(String s) {
      logDir = s;
    }

  /**
   * The first caller's directory wins; later calls ignore their argument.
   */
  public static synchronized Log getInstance(String dir) {
    if (log == null) {
      log = new Log(dir);
    }
    return log;
  }

  /**
   * Appends to dir plus the yyyyMMdd date plus .txt; returns false on a write error and then skips
   * the echo.
   */
  public boolean write(String text) {
    Date date = new Date();
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
    String msg = date + "\t" + text;
    String dir = logDir;
    if ( !dir.endsWith("\\") && !dir.endsWith("/") ) {
      dir = dir + "/";
    }
    String filename = dir + f.format(date) + ".txt";

    try (FileOutputStream out = new FileOutputStream(filename, true)) {
      out.write(msg.getBytes());
      out.write("\n".getBytes());
    }
    catch (Exception e) {
      return false;
    }
    System.out.println(msg);
    return true;
  }
}

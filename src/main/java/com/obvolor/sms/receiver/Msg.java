/*
 * The phone's SMS commands in PDU mode, sent over the connection that Port holds. Answers are
 * collected from Port.read until the phone's final result; an ERROR or +CMS ERROR answer is thrown
 * as an exception carrying it.
 */
package com.obvolor.sms.receiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Msg {

  private static final Pattern FINAL = Pattern.compile("(?m)^(OK|ERROR|\\+CM[SE] ERROR: ?\\d+)\r?\n");
  private static final Pattern PROMPT = Pattern.compile("> $");

  /** Writes a command line and returns the phone's whole answer. */
  static String command(String at) throws Exception {
    Port.writeln(at);
    return answer(FINAL);
  }

  /** Reads until the answer holds the end pattern; a failed answer is thrown. */
  static String answer(Pattern end) throws Exception {
    String answer = "";
    int quiet = 0;
    while (!end.matcher(answer).find() && !FINAL.matcher(answer).find()) {
      String part = Port.read();
      if (part.isEmpty() && ++quiet >= 10) throw new Exception("no answer from the phone: " + answer.trim());
      answer = answer + part;
    }
    Matcher result = FINAL.matcher(answer);
    if (result.find() && !result.group(1).equals("OK")) throw new Exception(answer.trim());
    return answer;
  }

  /** The value after "<name>: " in an answer. */
  static String value(String answer, String name) throws Exception {
    Matcher m = Pattern.compile("(?m)^\\" + name + ": (.*?)\r?$").matcher(answer);
    if (!m.find()) throw new Exception("no " + name + " in answer: " + answer.trim());
    return m.group(1);
  }

  public static boolean test() throws Exception {
    try {
      command("AT");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static int getNoOfSMS() throws Exception {
    return Integer.parseInt(value(command("AT+CPMS?"), "+CPMS").split(",")[1].trim());
  }

  public static int[] getIndexOfSMS() throws Exception {
    return getIndexOfSMS(null);
  }

  /** The indexes of all stored messages in order, followed by one 0. */
  public static int[] getIndexOfSMS(String memory) throws Exception {
    if (memory != null) command("AT+CPMS=\"" + memory + "\"");
    command("AT+CMGF=0");
    Matcher m = Pattern.compile("\\+CMGL: ?(\\d+)").matcher(command("AT+CMGL=4"));
    int[] index = new int[1];
    int n = 0;
    while (m.find()) {
      index = java.util.Arrays.copyOf(index, n + 2);
      index[n++] = Integer.parseInt(m.group(1));
    }
    return index;
  }

  /** The stored PDU in hex, the line after +CMGR. */
  public static String getSMS(int index) throws Exception {
    Matcher m = Pattern.compile("\\+CMGR:[^\n]*\n\\s*([0-9A-Fa-f]+)").matcher(command("AT+CMGR=" + index));
    if (!m.find()) throw new Exception("no message " + index);
    return m.group(1);
  }

  public static void deleteSMS(int index) throws Exception {
    command("AT+CMGD=" + index);
  }

  public static void deleteAllSMS() throws Exception {
    int[] index = getIndexOfSMS();
    for (int i = 0; index[i] != 0; i++) deleteSMS(index[i]);
  }

  public static void sendSMS(String dialNo, boolean toa, String text) throws Exception {
    String pdu = SMSTools.convertCharArray2String(SMSTools.toHexString(SMSTools.getPDUPart(dialNo, toa, text)));
    Port.writeln("AT+CMGS=" + pdu.length() / 2);
    answer(PROMPT);
    Port.write("00" + pdu);
    Port.endData();
    answer(FINAL);
  }

  public static String getBatteryStatus() throws Exception {
    return value(command("AT+CBC"), "+CBC");
  }

  public static String getSignalQuality() throws Exception {
    return value(command("AT+CSQ"), "+CSQ");
  }
}

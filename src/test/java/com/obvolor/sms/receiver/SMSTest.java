package com.obvolor.sms.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs against the phone stand-in on /dev/COM1 (own number 01700000000). */
class SMSTest {

  static final String OWN = "01700000000";
  static final String OTHER = "01712345678";
  @TempDir static Path dir;
  static Path store;
  static Process phone;
  static SMS window;

  /** Starts stubs/phone.sh on the port path and waits for its pseudo-terminal. */
  static Process startPhone(String port, Path store) throws Exception {
    Files.deleteIfExists(Path.of(port));
    Process p = new ProcessBuilder("stubs/phone.sh", port, store.toString(), OWN).inheritIO().start();
    // Waits at most 100 times 100 ms and returns even if the port never appears, so a failed start
    // surfaces in the tests.
    for (int i = 0; i < 100 && !Files.exists(Path.of(port)); i++) Thread.sleep(100);
    return p;
  }

  /** An SMS-DELIVER from the own number, as the phone stores it. */
  static String deliver(String text) {
    return deliver(OWN, text);
  }

  static String deliver(String from, String text) {
    // Empty SMSC part (00), first octet 04, sender length in digits, type 91, swapped digits, PID
    // and DCS 00, a fixed stamp that reads 24.12.26 08:00:00 +00, the septet count, then packed
    // GSM text.
    return "0004" + String.format("%02X", from.length()) + "91"
        + SMSTools.convertCharArray2String(SMSTools.toHexString(SMSTools.convertDialNumber(from)))
        + "0000" + "62214280000000" + String.format("%02X", text.length())
        + SMSTools.convertCharArray2String(SMSTools.toHexString(SMSTools.compress(SMSTools.convertUnicode2GSM(text))));
  }

  @BeforeAll
  static void start() throws Exception {
    store = dir.resolve("store.txt");
    Files.writeString(store, "");
    phone = startPhone("/dev/COM1", store);
    window = new SMS();
  }

  @AfterAll
  static void stop() {
    phone.destroy();
  }

  @BeforeEach
  void clear() throws Exception {
    // ta is static, so text left by an earlier test would otherwise still satisfy the contains
    // checks.
    SMS.ta.setText("");
    // Removing .sent makes the line counts of the sending tests start from zero.
    Files.deleteIfExists(Path.of(store + ".sent"));
  }

  static String press(String command) {
    // Calls the handler directly, as pressing the button with that action command would, and
    // returns the whole text area afterwards.
    window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, command));
    return SMS.ta.getText();
  }

  @Test
  void decodePDUs() {
    String text = press("decode PDUs");
    assertTrue(text.contains("\n919886345826 20.08.04 08:54:23 +08 >key akey1 ukey1\n"), text);
  }

  @Test
  void createPDUs() {
    String text = press("create PDUs");
    assertTrue(text.contains("PDU for SMS:              11000B911007000000F00000AA15"), text);
    assertTrue(text.contains("PDU for EMail:            1100049108000000AA15"), text);
  }

  @Test
  void readSMSListsEveryStoredMessage() throws Exception {
    // Slot 2 is empty, so the list must skip it: the count is 2 and the indexes are 1 and 3.
    Files.write(store, List.of(deliver("first"), "", deliver("third one")));
    String text = press("read SMS");
    assertTrue(text.contains("No. of stored SMS in SIM: 2\n"), text);
    assertTrue(text.contains("SMS No. 1: " + OWN + " 24.12.26 08:00:00 +00 >first\n"), text);
    assertTrue(text.contains("SMS No. 3: " + OWN + " 24.12.26 08:00:00 +00 >third one\n"), text);
  }

  @Test
  void readSMSClosesThePortAfterAFault() throws Exception {
    // A truncated PDU makes decoding fail; the next job then only works if the port was closed and
    // can open again.
    Files.write(store, List.of("00040B91"));
    assertTrue(press("read SMS").contains("Exception in Main"));
    assertTrue(press("read ME Info").contains("Battery Status:"), "the port was left open");
  }

  @Test
  void readMEInfo() {
    String text = press("read ME Info");
    assertTrue(text.contains("Battery Status:      0,75\n"), text);
    assertTrue(text.contains("Signal Quality:      21,99\n"), text);
  }

  @Test
  void sendSMSDeliversToOwnNumber() throws Exception {
    Files.writeString(store, "");
    String text = press("send SMS");
    assertFalse(text.contains("Exception"), text);
    assertEquals(3, Files.readAllLines(Path.of(store + ".sent")).size());
    String received = SMSTools.getSMSText(Files.readAllLines(store).get(0));
    assertTrue(received.startsWith(OWN + " ") && received.contains(">Test-SMS, PC send time: "), received);
  }

  @Test
  void investRuntimeFindsItsOwnMessage() throws Exception {
    Files.write(store, List.of(deliver("old")));
    String text = press("invest Runtime");
    assertTrue(text.contains("actual run time of a SMS = "), text);
  }

  @Test
  void atCommands() {
    String text = press("AT Cmd.");
    assertTrue(text.contains("Mobile Phone Modell: \r\nPhone stand-in"), text);
    assertTrue(text.contains("Connection Status:   \r\n+CREG: 0,1\r\n"), text);
  }

  @Test
  void parseAnswersCommandsUntilExit() throws Exception {
    Files.write(store, List.of(deliver("exit")));
    Thread sender = new Thread(() -> {
      try {
        while (!SMS.ta.getText().contains("Delete all SMS from SIM")) Thread.sleep(50);
        Files.write(store, List.of(deliver(OTHER, "get time"), deliver(OTHER, "hi"), deliver(OTHER, "exit")));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    sender.start();
    String text = press("Parse");
    sender.join();
    assertTrue(text.contains("received SMS from: " + OTHER + ", content: get time\nfound command in SMS: get time\n"), text);
    assertTrue(text.contains("content: hi\nno command found in SMS\n"), text);
    assertTrue(text.contains("found command in SMS: exit\n"), text);
    assertFalse(text.contains("timeout"), text);
    List<String> sent = Files.readAllLines(Path.of(store + ".sent"));
    assertEquals(2, sent.size());
    // Each reply starts with an empty SMSC part, first octet 11, 11 digits, type 91 and OTHER
    // swapped in pairs: 01712345678 gives 10 17 32 54 76 F8.
    sent.forEach(pdu -> assertTrue(pdu.startsWith("0011000B911017325476F8"), "reply goes to the sender: " + pdu));
    assertTrue(String.join("", Files.readAllLines(store)).isEmpty(), "replies are deleted");
  }

  @Test
  void phoneErrorsAreThrown() throws Exception {
    Files.write(store, List.of(deliver("one")));
    Port.open();
    try {
      Exception e = assertThrows(Exception.class, () -> Msg.getSMS(2));
      assertTrue(e.getMessage().contains("+CMS ERROR: 321"), e.getMessage());
      assertTrue(Msg.test());
      // The second field of +CPMS? is the used count, here the single stored message.
      assertEquals(1, Msg.getNoOfSMS());
    } finally {
      Port.close();
    }
  }

  @Test
  void unknownPortIsReported() throws Exception {
    // An absent path comes back as error text, not as a thrown exception.
    String error = Port.open("/dev/no-such-port");
    assertTrue(error != null && error.contains("NoSuchPortException"), error);
  }

  @Test
  void pduCoding() {
    // seven septets fill seven octets, whose spare bits must not become an eighth char
    assertTrue(SMSTools.getSMSText(deliver("exactly")).endsWith(">exactly"));
    // an odd sender length other than 11 is padded too
    assertEquals("12345 24.12.26 08:00:00 +00 >hi", SMSTools.getSMSText(deliver("12345", "hi")));
    // length 4, then "hi" in UTF-16BE with no byte order mark
    String ucs2 = SMSTools.convertCharArray2String(SMSTools.toHexString(SMSTools.getPDUPartUCS2(OWN, false, "hi")));
    assertTrue(ucs2.endsWith("AA0400680069"), ucs2);
  }
}

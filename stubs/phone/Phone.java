/*
 * Phone stand-in: a plain GSM modem in PDU mode for the programs to talk to, since no phone is
 * attached here. stubs/phone.sh puts it behind a pseudo-terminal with socat; it speaks on its
 * standard input and output. Messages live in a store file, one PDU in hex a line as AT+CMGR gives
 * it; the line number is the index, an empty line a free slot. The file is read anew for every
 * command. A sent PDU is appended to <store>.sent and, when it goes to the own number, stored back
 * as an SMS-DELIVER in the first free slot.
 *
 * Run: java stubs/phone/Phone.java <store file> <own number>
 * Settings (environment): PHONE_CBC (battery, default 0,75), PHONE_CSQ (signal, default 21,99).
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class Phone {

  static final int SLOTS = 30;

  private final Path store;
  private final Path sent;
  private final String ownNumber;
  private final PrintStream out = new PrintStream(System.out, false, StandardCharsets.ISO_8859_1);

  Phone(Path store, String ownNumber) {
    this.store = store;
    this.sent = Path.of(store + ".sent");
    this.ownNumber = ownNumber;
  }

  public static void main(String[] args) throws IOException {
    Phone phone = new Phone(Path.of(args[0]), args[1]);
    if (!Files.exists(phone.store)) Files.createFile(phone.store);
    phone.run(System.in);
  }

  /** Reads command lines ending in CR; after AT+CMGS, the PDU up to Ctrl-Z. */
  void run(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    int submitLength = -1;
    int c;
    while ((c = in.read()) != -1) {
      if (submitLength >= 0) {
        if (c == 26) {
          submit(submitLength, line.toString().trim());
          submitLength = -1;
          line.setLength(0);
        } else if (c == 27) {
          submitLength = -1;
          line.setLength(0);
          answer("OK");
        } else {
          line.append((char) c);
        }
      } else if (c == '\r') {
        String command = line.toString().trim().toUpperCase();
        line.setLength(0);
        if (command.startsWith("AT+CMGS=")) {
          submitLength = number(command.substring(8));
          if (submitLength < 0) answer("ERROR");
          else send("\r\n> ");
        } else if (!command.isEmpty()) {
          command(command);
        }
      } else if (c != '\n') {
        line.append((char) c);
      }
    }
  }

  void command(String command) throws IOException {
    List<String> messages = read();
    int used = 0;
    for (String pdu : messages) if (!pdu.isEmpty()) used++;
    if (command.equals("AT") || command.equals("AT+CMGF=0")) {
      answer("OK");
    } else if (command.equals("AT+CGMM")) {
      answer("Phone stand-in (stubs/phone)", "OK");
    } else if (command.equals("AT+CREG?")) {
      answer("+CREG: 0,1", "OK");
    } else if (command.equals("AT+CPMS?")) {
      String mem = "\"SM\"," + used + "," + SLOTS;
      answer("+CPMS: " + mem + "," + mem + "," + mem, "OK");
    } else if (command.startsWith("AT+CPMS=\"")) {
      String mem = used + "," + SLOTS;
      answer("+CPMS: " + mem + "," + mem + "," + mem, "OK");
    } else if (command.equals("AT+CMGL=4")) {
      StringBuilder list = new StringBuilder();
      for (int i = 0; i < messages.size(); i++) {
        String pdu = messages.get(i);
        if (!pdu.isEmpty()) list.append("\r\n+CMGL: " + (i + 1) + ",1,," + tpduLength(pdu) + "\r\n" + pdu);
      }
      send(list + "\r\n\r\nOK\r\n");
    } else if (command.startsWith("AT+CMGR=")) {
      int index = number(command.substring(8));
      if (index < 1 || index > messages.size() || messages.get(index - 1).isEmpty()) {
        answer("+CMS ERROR: 321");
      } else {
        String pdu = messages.get(index - 1);
        answer("+CMGR: 1,," + tpduLength(pdu) + "\r\n" + pdu, "OK");
      }
    } else if (command.startsWith("AT+CMGD=")) {
      int index = number(command.substring(8));
      if (index < 1 || index > SLOTS) {
        answer("+CMS ERROR: 321");
      } else {
        if (index <= messages.size()) {
          messages.set(index - 1, "");
          write(messages);
        }
        answer("OK");
      }
    } else if (command.equals("AT+CBC")) {
      answer("+CBC: " + setting("PHONE_CBC", "0,75"), "OK");
    } else if (command.equals("AT+CSQ")) {
      answer("+CSQ: " + setting("PHONE_CSQ", "21,99"), "OK");
    } else {
      answer("ERROR");
    }
  }

  /** Takes a submitted PDU (SMSC part first), records it and delivers it to the own number. */
  void submit(int length, String pdu) throws IOException {
    byte[] octets;
    try {
      octets = octets(pdu);
    } catch (RuntimeException e) {
      answer("+CMS ERROR: 304");
      return;
    }
    int at = (octets[0] & 0xFF) + 1;
    if (octets.length - at != length || octets.length < at + 7 || (octets[at] & 0x03) != 1) {
      answer("+CMS ERROR: 304");
      return;
    }
    Files.writeString(sent, pdu + "\n", StandardCharsets.ISO_8859_1,
        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    int reference = Files.readAllLines(sent).size() % 256;
    int firstOctet = octets[at] & 0xFF;
    int digits = octets[at + 2] & 0xFF;
    int addressEnd = at + 4 + (digits + 1) / 2;
    String address = pdu.substring(2 * (at + 2), 2 * addressEnd);
    int vpf = (firstOctet >> 3) & 3;
    int userData = addressEnd + 2 + (vpf == 0 ? 0 : vpf == 2 ? 1 : 7);
    if (addressDigits(address).equals(ownNumber) && userData < octets.length) {
      String deliver = "0004" + address + pdu.substring(2 * addressEnd, 2 * addressEnd + 4)
          + timeStamp(ZonedDateTime.now()) + pdu.substring(2 * userData);
      List<String> messages = read();
      int free = messages.indexOf("");
      if (free >= 0) messages.set(free, deliver);
      else if (messages.size() < SLOTS) messages.add(deliver);
      write(messages);
    }
    answer("+CMGS: " + reference, "OK");
  }

  /** The digits of an address field (length, type, swapped semi-octets with F padding). */
  static String addressDigits(String address) {
    StringBuilder digits = new StringBuilder();
    for (int i = 4; i + 1 < address.length(); i += 2) {
      digits.append(address.charAt(i + 1)).append(address.charAt(i));
    }
    return digits.toString().replace("F", "");
  }

  /** Service centre time stamp: yy MM dd HH mm ss zone, each octet's semi-octets swapped. */
  static String timeStamp(ZonedDateTime time) {
    String plain = time.format(DateTimeFormatter.ofPattern("yyMMddHHmmss"));
    int quarters = time.getOffset().getTotalSeconds() / 900;
    int zone = ((Math.abs(quarters) % 10) << 4) | (Math.abs(quarters) / 10) | (quarters < 0 ? 8 : 0);
    StringBuilder stamp = new StringBuilder();
    for (int i = 0; i < plain.length(); i += 2) stamp.append(plain.charAt(i + 1)).append(plain.charAt(i));
    return stamp + String.format("%02X", zone);
  }

  static int tpduLength(String pdu) {
    return pdu.length() / 2 - 1 - Integer.parseInt(pdu.substring(0, 2), 16);
  }

  static byte[] octets(String hex) {
    if (hex.length() % 2 != 0 || hex.isEmpty()) throw new IllegalArgumentException(hex);
    byte[] octets = new byte[hex.length() / 2];
    for (int i = 0; i < octets.length; i++) octets[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return octets;
  }

  static int number(String text) {
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  static String setting(String name, String fallback) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? fallback : value;
  }

  List<String> read() throws IOException {
    List<String> messages = new ArrayList<>();
    for (String line : Files.readAllLines(store, StandardCharsets.ISO_8859_1)) messages.add(line.trim().toUpperCase());
    return messages;
  }

  void write(List<String> messages) throws IOException {
    Files.write(store, messages, StandardCharsets.ISO_8859_1);
  }

  void answer(String... lines) {
    StringBuilder text = new StringBuilder();
    for (String line : lines) text.append("\r\n").append(line).append("\r\n");
    send(text.toString());
  }

  void send(String text) {
    out.print(text);
    out.flush();
  }
}

/*
 * Runs as a polling gateway that reads incoming SMS messages from a phone on a serial port and
 * saves each one as a small XML file in a spool directory. main reads a key=value ini file through
 * readConfig, checks the port and the spool directory, then loops forever, calling fetch_message
 * every three seconds. The config Hashtable is the shared state: main adds a trailing slash to the
 * directory and a default log directory before any fetch runs. Each fetch opens the port, then
 * reads, parses, logs and deletes messages, and passes each accepted text to addMessageReply.
 */
package com.obvolor.sms.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.rmi.server.UID;
import java.util.Hashtable;

public class GetSMS {

    public final static String VERSION = "1.1";

    /**
     * Keys looked up in the config table; the ini file must use exactly these names before the '='
     * sign.
     */
    public final static String PORT = "port";
    public final static String DIR = "dir";
    public final static String LOG = "log";
    /**
     * Relative log directory used when the ini file has no log entry.
     */
    public final static String DEFAULT_LOG = "log";

    public static void main(String[] args) {

        if (args.length <= 0) {
            System.out.println("Usage: GetSMS ini_file");
            System.exit(1);
        }
        String path = args[0];
        //----------------------------------------|
        // check and read ini file
        //----------------------------------------|
        File f = new File(path);
        if (f == null) {
            System.out.println("invalid file: " + path);
            System.exit(1);
        }
        if (!f.isFile() || !f.canRead()) {
            System.out.println("can not read file: " + path);
            System.exit(1);
        }
        // readConfig returns null only when reading throws; a readable file with no valid lines
        // gives an empty table, which then fails the port check.
        Hashtable h = readConfig(path);
        if (h == null) {
            System.out.println("can not read file: " + path);
            System.exit(1);
        }
        String port = null;
        if ((port = (String)h.get(PORT)) == null) {
            System.out.println("can not find a port in your ini file");
            System.exit(1);
        }
        String dir = null;
        if ((dir = (String)h.get(DIR)) == null) {
            System.out.println("can not find spool directory settings in your ini file");
            System.exit(1);
        }
        // The separator is stored back into the table so later code can append a file name
        // directly, e.g. spool becomes spool/ and a reply lands at spool/12345.xml.
        if (!dir.endsWith("\\") && !dir.endsWith("/")) {
            dir = dir + "/";
            h.put(DIR, dir);
        }
        System.out.println("Port:" + port + " Spool:" + dir);
        //----- check spool directory -----
        File fdir = new File(dir);
        if (fdir == null) {
            System.out.println("invalid spool directory: " + dir);
            System.exit(1);
        }
        if (!fdir.isDirectory() || !fdir.canWrite()) {
            System.out.println("can not access to directory " + dir);
            System.exit(1);
        }

        //----- setup default settings -----
        if (h.get(LOG) == null) {
            h.put(LOG, DEFAULT_LOG);
        }

        //----------------------------------------|
        // read phone model and connection status
        //----------------------------------------|
        try {
            String open_error = null;
            // Port.open reports failure as a returned message instead of an exception, so a
            // non-null result ends the program.
            if ((open_error = Port.open(port)) != null) {
                System.out.println(open_error);
                System.exit(1);
                
            }
            System.out.println("Mobile Phone Modell: " + Port.sendAT("AT+CGMM"));
            System.out.println("Connection Status:   " + Port.sendAT("AT+CREG?"));
            // Closed after this check because each fetch_message call reopens the port by name.
            Port.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }

        // Never returns; the serial delays inside each fetch add to the three-second pause.
        while (true) {
            fetch_message(h);
            delay(3000);
        }
    }

    /**
     * Splits each line at the first '=', skipping blank lines and lines starting with # or //; idx
     * > 0 and not last requires a non-empty key and value, so port=COM2 gives port and COM2, and
     * a=b=c gives a and b=c. Only the whole line is trimmed, so spaces around '=' stay part of the
     * key and value.
     */
    private static Hashtable readConfig(String path) {
        Hashtable h = new Hashtable();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#") || line.startsWith("//")) {
                    continue;
                }
                int idx = line.indexOf("=");
                if (idx > 0 && idx != line.length() - 1) {
                    h.put(line.substring(0, idx), line.substring(idx + 1));
                }
            }
            return h;
        } catch (Exception e) {}
        return null;
    }

    private static void fetch_message(Hashtable conf) {
        String dir = (String)conf.get(DIR);
        Log logger = Log.getInstance((String)conf.get(LOG));
        String port = (String)conf.get(PORT);

        String memory = null;
        int count = 0;
        // Caps each pass at 60 index positions; the rest wait for a later pass.
        int maxCount = SMS.MAXNOSIMSMS;


        //---------- get messages from sim card memory ----------
        System.out.println("fetch message replies");
        try {
            String open_error = Port.open(port);
            if (open_error != null) {
                System.out.println(open_error);
                return;
            }
            int[] indexList = null;

            indexList = Msg.getIndexOfSMS(memory);
            logger.write("got messages by SMS:" + indexList.length);
            for (int i = 0; i < indexList.length && i < maxCount; i++) {
                // Entries equal to 0 are skipped without being read or deleted.
                if (indexList[i] == 0) {
                    continue;
                }
                String msg = Msg.getSMS(indexList[i]);
                count++;
                String text;
                // Text that cannot be extracted becomes empty, so the message gets no log line or
                // reply but is still deleted.
                try {
                    text = SMSTools.getSMSText(msg);
                } catch (Exception e) {
                    text = "";
                }
                text = text.trim();
                if (text.length() != 0) {
                    // Expects the sender number followed by a space, with the body after the first
                    // '>'; for example 123 x>hi gives phone 123 and sms hi.
                    String phone = text.substring(0, text.indexOf(" "));
                    String sms = "";
                    int idx = text.indexOf(">");
                    if (idx > 0 && idx < text.length() - 1) {
                        sms = text.substring(idx + 1);
                    }
                    // Positions 0, 2, 4 and so on get a fixed prefix before validText runs, so the
                    // prefix is saved with the text.
                    if (i%2 == 0) sms = "Obvolor SMS gateway." + sms;

                    // The windows-1251 bytes are decoded with the platform default charset only
                    // for this log line.
                    logger.write("Process SMS: " + phone + ":" + new String(sms.getBytes("windows-1251")));
                    if (validText(sms)) {
                        addMessageReply(dir, phone, sms);
                    }
                }
                // Every processed index is deleted whether or not a reply file was written; an
                // exception, such as a failed reply file write, jumps to the outer catch and leaves
                // this and the remaining messages for a later pass.
                Msg.deleteSMS(indexList[i]);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            Port.close();
        }
    }

    /**
     * Writes a UTF-8 XML document with escaped phone and text to dir plus an id plus .xml. The
     * stream opens in append mode, so if two ids coincide, the second document is appended to the
     * first file; a write error is thrown to the caller.
     */
    private static void addMessageReply(String dir, String phone, String sms) throws Exception {
        String name = dir + getId() + ".xml";
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        body += "<sms>\n";
        body += "<phone>" + encode(phone) + "</phone>\n";
        body += "<text>" + encode(sms) + "</text>\n";
        body += "</sms>";

        try (FileOutputStream out = new FileOutputStream(name, true)) {
            out.write(body.getBytes("UTF-8"));
        }
    }
    
    private static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Takes the hash of a fresh UID and negates negative values so the id prints without a minus
     * sign.
     */
    private static int getId() {
        int ret = new UID().hashCode();
        if (ret < 0) {
            ret = -ret;
        }
        return ret;
    }

    /**
     * Escapes four markup characters; apostrophes and everything else pass through unchanged.
     */
    private static String encode(String text) {
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                buf.append("&lt;");
            } else if (c == '>') {
                buf.append("&gt;");
            } else if (c == '"') {
                buf.append("&quot;");
            } else if (c == '&') {
                buf.append("&amp;");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Rejects text whose default-charset bytes include a value from 0 to 30, such as tab (9),
     * newline (10) or carriage return (13); byte 31 and negative bytes from non-ASCII characters
     * pass, and an empty string is valid.
     */
    private static boolean validText(String text) {
        byte[] b = text.getBytes();
        for (int i = 0; i < b.length; i++) {
            if (b[i] >= 0 && b[i] < 31) {
                return false;
            }
        }
        return true;
    }
}

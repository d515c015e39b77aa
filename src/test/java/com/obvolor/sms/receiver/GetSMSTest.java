package com.obvolor.sms.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gateway against the phone stand-in: each stored SMS becomes a spool XML file and is deleted. */
class GetSMSTest {

  @TempDir Path dir;

  @Test
  void spoolsAndDeletesEachMessage() throws Exception {
    Path store = dir.resolve("store.txt");
    // The empty first line leaves slot 1 free, so the message sits at index 2.
    Files.write(store, List.of("", SMSTest.deliver("hello <you>")));
    String port = dir.resolve("phone0").toString();
    Process phone = SMSTest.startPhone(port, store);
    Files.createDirectories(dir.resolve("spool"));
    Files.createDirectories(dir.resolve("log"));
    Path ini = dir.resolve("getsms.ini");
    Files.write(ini, List.of("port=" + port, "dir=" + dir.resolve("spool"), "log=" + dir.resolve("log")));
    try {
      Thread gateway = new Thread(() -> GetSMS.main(new String[] {ini.toString()}));
      // As a daemon, the thread does not keep the JVM alive if main never returns.
      gateway.setDaemon(true);
      gateway.start();
      File[] spooled = {};
      // Polls every 100 ms for up to 30 seconds until a file shows up.
      for (int i = 0; i < 300 && spooled.length == 0; i++) {
        Thread.sleep(100);
        spooled = dir.resolve("spool").toFile().listFiles();
      }
      assertEquals(1, spooled.length);
      // The gateway keeps running three more seconds, so a second spooling or a missed delete
      // would show below.
      Thread.sleep(3000);
      String xml = Files.readString(spooled[0].toPath());
      assertTrue(xml.contains("<phone>01700000000</phone>\n<text>Obvolor SMS gateway.hello &lt;you&gt;</text>"), xml);
      assertEquals(List.of("", ""), Files.readAllLines(store));
      assertEquals(1, dir.resolve("spool").toFile().listFiles().length);
    } finally {
      phone.destroy();
    }
  }
}

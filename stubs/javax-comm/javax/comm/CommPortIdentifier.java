/*
 * Stand-in replacement for javax.comm over jSerialComm: names a serial port and opens it. The name
 * is found the way jSerialComm finds it (COM1 is /dev/COM1 on Linux; a full path works too).
 */
package javax.comm;

import java.io.File;

public class CommPortIdentifier {

  private final com.fazecast.jSerialComm.SerialPort port;

  private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
    this.port = port;
  }

  public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
    try {
      com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
      if (!new File(port.getSystemPortPath()).exists()) throw new NoSuchPortException(name);
      return new CommPortIdentifier(port);
    } catch (RuntimeException e) {
      throw new NoSuchPortException(name + ": " + e.getMessage());
    }
  }

  public SerialPort open(String appName, int timeout) throws Exception {
    if (!port.openPort()) throw new Exception("port " + port.getSystemPortPath() + " could not be opened by " + appName);
    return new SerialPort(port);
  }
}

/*
 * Stand-in replacement for javax.comm over jSerialComm: an open serial port. Its input stream never
 * blocks (jSerialComm's non-blocking mode), so InputStreamReader.ready() tells what has arrived.
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

  private final com.fazecast.jSerialComm.SerialPort port;

  SerialPort(com.fazecast.jSerialComm.SerialPort port) {
    this.port = port;
    port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
  }

  /** Stop bits and parity in javax.comm's numbering: stop bits 1, 2 and 3 (for 1.5). */
  public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) {
    int[] jStopBits = {0, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
        com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS, com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS};
    port.setComPortParameters(baud, dataBits, jStopBits[stopBits], parity);
  }

  public InputStream getInputStream() {
    return port.getInputStream();
  }

  public OutputStream getOutputStream() {
    return port.getOutputStream();
  }

  public void close() {
    port.closePort();
  }
}

/*
 * Stand-in replacement for javax.comm over jSerialComm: thrown when no serial port has the name.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

  public NoSuchPortException(String message) {
    super(message);
  }
}

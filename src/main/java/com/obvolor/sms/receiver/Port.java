/*
 * Keeps one serial connection to a phone modem in static fields and exchanges AT command text over
 * it. Callers open, then use sendAT or write and read, then close; the streams stay null until an
 * open succeeds.
 */
package com.obvolor.sms.receiver;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class Port  {

  private static String portName;
  private static SerialPort port;
  private static OutputStreamWriter  out;
  private static InputStreamReader in;
  private static String number;
  private static String message;
  private static boolean numbertype;

  /**
   * Uses fixed COM1 at 2400 baud and exits the program on failure.
   */
  public static void open() throws Exception {
    try {
       port =  (SerialPort) CommPortIdentifier.getPortIdentifier( SMS.COMPORT )
            .open( "SMS Transceiver", 10 );
        
	port.setSerialPortParams( 2400, 8 , 1,  0 );
        out = new OutputStreamWriter( port.getOutputStream(), "ISO-8859-1");
        in = new InputStreamReader( port.getInputStream(), "ISO-8859-1" );
        System.out.println("open port\n");
    }
    catch( Exception e ) {
      SMS.showText("could not open port:" + e );
      System.exit(0);
    }
  }

  /**
   * Opens with a 10 ms timeout at 19200 baud, 8 data bits, 1 stop bit, no parity; returns null or
   * the exception text.
   */
  public static String open( String port_name ) throws Exception {
    try {
       port =  (SerialPort) CommPortIdentifier.getPortIdentifier( port_name )
            .open( "SMS Transceiver", 10 );
	port.setSerialPortParams( 19200, 8 , 1,  0 );
        out = new OutputStreamWriter( port.getOutputStream(), "ISO-8859-1");
        in = new InputStreamReader( port.getInputStream(), "ISO-8859-1" );
		return null;
    }
    catch( Exception e ) {
      return e.toString();
    }
  }

  /**Sends an AT command and returns the modem answer */
  public static String sendAT (String s) throws RemoteException {
    // Pauses of 300 ms, 600 ms, read's one-second poll and 300 ms make one command take about 2.2
    // seconds.
    String result = "";
    try {
      Thread.sleep( 300 ); 
      Port.writeln(s); 
      Thread.sleep( 600 ); 
      result = Port.read(); 
      Thread.sleep( 300 );
      return result;
    } catch (Exception e) {
      return "ERROR: send AT command failed; Command: "+s+"; Answer: " + result + "  " + e; 
    }
  }
  
  public static void write (String text) throws Exception {
        out.write(text);
        out.flush();
    }

  public static void write (char[] text) throws Exception {
        out.write(text);
        out.flush();
    }


  public static void writeln (String text) throws Exception {
        out.write(text);
        // 13 is a carriage return, ending the command line.
        out.write(13);
        out.flush();
    }
  
  public static void endData () throws Exception {
        // 26 is Ctrl-Z, which ends message text entry.
        out.write(26);
        out.flush();
    }
  
  /**
   * Polls ten rounds about 100 ms apart, collecting whatever arrived in roughly one second,
   * possibly nothing, with no terminator check.
   */
  public static String read() throws Exception {
        String buffer = new String("");
	int i = 0;
	while(i < 10)
	{
            while ( in.ready() ) {
  	      int ch = in.read();
	      if ( ch == -1) break;
	      buffer = buffer + (char)ch;
	      Thread.sleep(1L);
	    }	
	  Thread.sleep(100L);
	  i++;
	}	
      return buffer;
  }
  

   public static String close() {
    try {
      port.close();
    }
    catch( Exception e ) {return "Error: close port failed: " + e;}
    return null;
  }
}

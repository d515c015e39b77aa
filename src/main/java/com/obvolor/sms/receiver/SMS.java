/*
 * A Swing window that works a mobile phone over a serial link: a column of buttons on the right
 * starts actions, and every result is added to one shared text area. Each button's label is also
 * its action command, and actionPerformed picks a branch by matching that string. Branches that
 * talk to the phone call Port.open first, then Msg, SMSTools or Port.sendAT, and Port.close last;
 * the two PDU branches call only SMSTools and open no port. The static constants supply the
 * dialing numbers, the address-type flags and the 120 s limit shared by the run-time test and the
 * parse loop.
 */
package com.obvolor.sms.receiver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SMS extends JFrame implements ActionListener
{
    /**
     * Passed as the address-type flag to Msg.sendSMS and SMSTools.getPDUPart; true marks a
     * national number and false an international one.
     */
    static final boolean TOA_NATIONAL = true;	//type of address: national dialing number
    static final boolean TOA_INTERNATIONAL = false;	//type of address: international dialing number
    /**
     * Decoded SMS text has the sender before this sign and the message body after it; the invest
     * Runtime and Parse branches cut the body at its first occurrence.
     */
    static final String SMSTEXTSIGN = ">";	//sign for distinction between sender address and message
    /**
     * Kept in milliseconds; invest Runtime compares whole seconds against TIMEOUT/1000 = 120,
     * while Parse compares raw milliseconds against 120000.
     */
    static final int TIMEOUT = 120*1000;	//timeout for sending and receiving SMS in ms
    static final int MAXNOSIMSMS = 60;
    static final String SMSDIALNO = "0170000xxxx";	//dialing Number for sending SMS
    /**
     * E-mails are sent as an SMS to this number, with the message text starting with EMAILADR.
     */
    static final String EMAILDIALNO = "8000";	//dialing Number for sending EMails
    static final String EMAILADR = "jdoe@xx.xx-xx.example";	//Email Adress 
    static final String COMPORT = "COM1";   //serial port of the mobile phone
    /**
     * Static and shared by every showText call, so output from all buttons builds up in one area;
     * 40 rows by 100 columns sets the preferred size that pack uses in main.
     */
    public static JTextArea ta = new JTextArea(40,100);
    
    SMS()
    {
        //set up the text area in the center of the window
        ta.setTabSize(4);
        ta.setFont(new Font("Monospaced",Font.PLAIN,12));
        ta.setBackground(new Color(0,0,0));
        ta.setForeground (new Color(200,255,100));
	   
        getContentPane().add(new JScrollPane(ta),BorderLayout.CENTER);
        // The grid has 25 equal-height rows but gets only nine buttons, so each button takes one
        // small cell at the top and the remaining cells stay empty.
        JPanel p = new JPanel(new GridLayout(25,1));  //new 25x1 grid layout
        // The label is also the action command that actionPerformed matches exactly, so renaming
        // any button means changing the matching string there too.
        JButton b = new JButton("decode PDUs");  //make a button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("create PDUs");  //make a button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("read SMS");  //make another button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("read ME Info");  //make another button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("send SMS");  //make another button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("invest Runtime");  //make another button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("AT Cmd.");  //make another button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("Parse");  //make another button
        b.addActionListener(this);
        p.add(b);
        b = new JButton("Exit");  //make another button
        b.addActionListener(this);
        p.add(b);
        getContentPane().add(p,BorderLayout.EAST); 
    }
    
    /**
     * Formats the current moment in the default locale's date and time style; it is the timestamp
     * put into sent messages and printed by the Parse loop.
     */
    public static String getFormatedDateTime()
    {
    	Date now = new Date();
    	return DateFormat.getDateTimeInstance().format(now);
    }
    
    /**
     * Milliseconds since the epoch; invest Runtime and Parse subtract two of these readings to
     * measure elapsed time.
     */
    public static long getLongTime()
    {
    	Date now = new Date();
    	return(now.getTime()); 
    }
    
    /**
     * Appends by reading the whole current text and setting the joined string back, so each call
     * copies everything shown so far.
     */
    public static void showText(String s)
    {
        String t = ta.getText() + s;
    	ta.setText(t);
    }

    public static void showText(char[] s)
    {
        // A null array is shown as the word null instead of being passed to the String
        // constructor, which would throw.
        String t = ta.getText() + (s == null ? "null" : new String(s));
    	ta.setText(t);
    }
    
    /**
     * Every call writes a separator line first and last with the chosen branch's output in
     * between; a command that matches no branch produces only the two separators.
     */
    public void actionPerformed(ActionEvent e)	//any button pressed
    {
    	showText("\n-------------------------------------------\n");
        String cmd = e.getActionCommand();		//returns button name, assigned with constructor JButton(String label)
        if (cmd.equals("read SMS"))
        {
        	showText("read and decode all SMS from SIM\n\n");
            try
            {
                //Open GSM Modem Interface
                boolean modemOk = true;
                Port.open();
                // A failed Msg.test only prints an error; the reading step below still runs in its
                // own try block and reports its own exceptions.
                if (false == Msg.test()) modemOk = false;
                if (false == modemOk)
                { showText("ERROR: Can't connect to mobile phone\n"); }
            } catch (Exception se)
            {
            	showText("Error: Exception in read SIM: " + se);
            }
            try
            {
                // Read all SMS from SIM
                int noOfSms = Msg.getNoOfSMS();
                showText("No. of stored SMS in SIM: " + noOfSms + "\n");
                // Entries are read up to the first 0, so the array must hold a 0 after the last
                // stored message; starting i at -1 lets the pre-increment visit index[0] first.
                int index[] = Msg.getIndexOfSMS();
                int i = -1;					// reset i
                while (index[++i] != 0)
                {
                	// The raw message from Msg.getSMS is decoded to readable text before it is
                	// shown.
                	String s = SMSTools.getSMSText(Msg.getSMS(index[i]));
                	showText("SMS No. " + index[i] + ": " + s + "\n");
                }
            } catch (Exception se)
            {
            	showText("Exception in Main: " + se);
            } finally
            {
                // Close GSM Modem Interface
                Port.close();
            }
        } else if (cmd.equals("send SMS"))
        {
        	showText("send some SMS and eMails\n\n");
            try
            {
                //Open GSM Modem Interface
                Port.open();
                //send an eMail
                Msg.sendSMS(EMAILDIALNO, TOA_NATIONAL, EMAILADR + "Testmail, PC send time: " + getFormatedDateTime());
                //send an SMS
                Msg.sendSMS(SMSDIALNO, TOA_INTERNATIONAL, "Test-SMS, PC send time: " + getFormatedDateTime());
                //send an eMail
                Msg.sendSMS(EMAILDIALNO, TOA_NATIONAL, EMAILADR + " Testmail");
                
            } catch (Exception se)
            {
            	showText("Exception in Main: " + se);
            } finally
            {
                // Close GSM Modem Interface
                Port.close();
            }
        }  else if (cmd.equals("invest Runtime"))
        {
        	showText("Investigate run time of a SMS within the GSM network\n\n");
            int index[];
            String s;
            try
            {
                //Open GSM Modem Interface
                Port.open();
                showText("Delete all SMS from SIM\n");
                // Clearing the SIM first means any later match of the test text can only be the
                // message sent below.
                Msg.deleteAllSMS();
                // Taken just before sending, so the measured delta covers sending, network
                // delivery and up to one 500 ms polling pause.
                long timeSend = getLongTime();
                String testmsg = "Testmail for run time, PC send time: " + getFormatedDateTime();
                String smsBodyStr = "";
                boolean stopProg = false;
                Msg.sendSMS(SMSDIALNO, TOA_NATIONAL, testmsg);
                while(true)
                {
                    Thread.sleep(500);
                    
                    // time between sending and receiving or timeout in s
                    long timeReceive = getLongTime();
                    // Integer division truncates: 119999 ms gives 119 s, which is below the 120 s
                    // limit, so polling goes on.
                    long timeDelta = (timeReceive - timeSend) / 1000;
                    
                    // look for the sent message among the stored SMS
                    index = Msg.getIndexOfSMS();
                    int i = -1;
                    while (index[++i] != 0)
                    {
                        s = SMSTools.getSMSText(Msg.getSMS(index[i]));
                        // compare received with sent msg
                        smsBodyStr = s.substring(s.indexOf(SMSTEXTSIGN) + 1, s.length());
                        if ((testmsg.compareTo(smsBodyStr)) == 0)
                        {
                            stopProg = true;	//right message was received
                            // Leaves only the inner scan; the outer loop still runs the timeout
                            // check before closing the port.
                            break;				//break while loop for reading of messages
                        }
                    }
                    
                    // Polling ends here either on a match or once 120 s have passed; without a
                    // match the loop keeps polling every 500 ms until then.
                    if (timeDelta >= TIMEOUT/1000) { stopProg = true; }
                	if (stopProg)
                	{
                	 	// If the match is found only after the limit, the timeout message is
                	 	// printed instead of the run time.
                	 	if (timeDelta >= TIMEOUT/1000)
                    	{
                    		showText("timeout of " + TIMEOUT/1000 + " s reached\n");
                    	} else
                    	{
                    		showText("actual run time of a SMS = " + timeDelta + " s\n");
                    	}
                    	break;
                    }
                }
            }  catch (Exception se)
            {
            	showText("Exception in Main: " + se);
            } finally
            {
                // Close GSM Modem Interface
                Port.close();
            }
        } else if (cmd.equals("Parse"))
        {
            /*
            - Parse the SMS which are received by a mobile phone
            - The Commands in the SMS are processed and answers are sent to the sender
            */
        	showText("parse received SMS, parsing is switched automatically off in " + TIMEOUT/1000 + " s\n\n");
            boolean stopProg = false;			//stop while loop
            long timeReceive;					//absolute time for timeout result
            // The parse timeout is measured from this single start reading, not from the previous
            // pass.
            long timeReceiveOld = getLongTime();	//absolute time for timeout result
            try
            {
                Port.open();
                // Clears older messages so that only SMS arriving after the start are treated as
                // commands.
                Msg.deleteAllSMS();
                while(true)
                {
                    showText("Delete all SMS from SIM\n");
                    int index[] = Msg.getIndexOfSMS();
                    int i = -1;
                    while (index[++i] != 0)
                    {
                        String s = SMSTools.getSMSText(Msg.getSMS(index[i]));
                        //smsSender = text before the first blank
                        String smsSender = s.substring(0, s.indexOf(" "));
                        //smsBody = users SMS text
                        String smsBody = s.substring(s.indexOf(SMSTEXTSIGN) + 1, s.length());
                        showText("received SMS from: " + smsSender + ", content: " + smsBody + "\n");
                        // indexOf(...) == 0 matches a command only at the very start of the body,
                        // so leading spaces or a different letter case fall through to the help
                        // reply.
                        if (smsBody.indexOf(".on") == 0)
                        {
                            // The .on and .off commands are only reported; nothing else is done
                            // for them.
                            showText("found command in SMS: .on\n");
                        } else if (smsBody.indexOf(".off") == 0)
                        {
                            showText("found command in SMS: .off\n");
                        } else if (smsBody.indexOf("get time") == 0)
                        {
                            showText("found command in SMS: get time\n");
                            showText("send local time to the sender\n");
                            Msg.sendSMS(smsSender, TOA_INTERNATIONAL, "PC send time: " + getFormatedDateTime());
                        } else if (smsBody.indexOf("exit") == 0)
                        {
                            showText("found command in SMS: exit\n");
                            // exit takes effect only after the rest of this batch is handled and
                            // the SIM is cleared.
                            stopProg = true;
                        } else
                        {
                            showText("no command found in SMS\n");
                            showText("send help information to the sender\n");
                            Msg.sendSMS(smsSender, TOA_INTERNATIONAL, "possible commands: .on, .off, get time, exit");
                        }
                    }
                    //delete the processed SMS
                    Msg.deleteAllSMS();
                    //wait before next SMS check
                    Thread.sleep(1000);
                    showText("time: " + getFormatedDateTime() + "\n\n");
                    // Compared against the start time, so the 120000 ms limit covers the whole
                    // parse session; with 1 s pauses plus processing time that is at most about
                    // 120 passes.
                    timeReceive = getLongTime();
                    //timeout
                    if ((timeReceive - timeReceiveOld) >= TIMEOUT)
                    { stopProg = true; }
            		if (stopProg) break;
                }
                
                // timeReceive is always set here because the loop can only be left through the
                // break after it; this check tells a timeout apart from an exit command.
                if ((timeReceive - timeReceiveOld) >= TIMEOUT)
                { 
                	showText("timeout of " + TIMEOUT/1000 + " s reached");
                }
            }  catch (Exception se)
            {
            	showText("Error: Exception in parsing SMS: " + se);
            } finally
            {
                Port.close();
            }
        } else if (cmd.equals("read ME Info"))
        {
        	showText("Get some information about the connected mobile phone\n\n");
            String batStatus;
            String signalStatus;
            try
            {
                //Open GSM Modem Interface
                Port.open();
                // Battery status and signal quality
                batStatus = Msg.getBatteryStatus();
                showText("Battery Status:      " + batStatus + "\n");
                signalStatus = Msg.getSignalQuality();
                showText("Signal Quality:      " + signalStatus + "\n");
            } catch (Exception se)
            {
            	showText("Error: Exception in read ME Info: " + se);
            } finally
            {
                // Close GSM Modem Interface
                Port.close();
            }
        } else if (cmd.equals("AT Cmd."))
        {
        	showText("send some AT commands and display the received raw data\n\n");
            try
            {
                Port.open();
                // sendAT returns the phone's reply as text, which is shown unparsed.
                String modem = Port.sendAT("AT+CGMM");		//request for Mobile Phone Modell identification
                showText("Mobile Phone Modell: " + modem);
                String creg = Port.sendAT("AT+CREG?");		//request cell network and connection status
                showText("Connection Status:   " +  creg);
                // Close GSM Modem Interface
                Port.close();
            }  catch (Exception se)
            {
            	showText("Error: Exception in AT Cmd.: " + se);
            }
        } else if (cmd.equals("create PDUs"))
        {
        	showText("creates PDUs for sending PDUs from a simple microcontroller to the mobile phone\n\n");
             // This branch uses its own local number, address and message rather than the class
             // constants.
             String dialNoToSend = "01700000000";	//Dialing Number for sending SMS
             String eMailDialNo = "8000";
             String eMailAdrToSend = "jdoe@mail.example";
             String testMsgSms = "et's geht's des glump";
             showText("Dialing Number for SMS:   " + dialNoToSend + "\n");
             showText("Dialing Number for EMail: " + eMailDialNo + "\n");
             showText("Email Adress:             " + eMailAdrToSend + "\n");
             showText("Message:                  " + testMsgSms + "\n");
          
             // No port is opened; the PDUs are built from these strings alone by static SMSTools
             // calls chained from getPDUPart through toHexString to convertCharArray2String.
            
             //convert byte array pduSms to hex to char array and finally to ASCII (String)
             //now SMS PDU fragment could be embedded into AT Command
             String pduSms = SMSTools.convertCharArray2String(SMSTools.toHexString(SMSTools.getPDUPart(dialNoToSend, SMS.TOA_INTERNATIONAL, testMsgSms)));
             
             showText("PDU for SMS:              " + pduSms + "\n");

             //convert byte array pduEMail to hex to char array and finally to ASCII (String)
             //now email PDU fragment could be embedded into AT Command
             String pduEMail = SMSTools.convertCharArray2String(SMSTools.toHexString(SMSTools.getPDUPart(eMailDialNo, SMS.TOA_NATIONAL, testMsgSms))); 

             // Built from the same message text as the SMS PDU, but with the e-mail number and the
             // national address type.
             showText("PDU for EMail:            " + pduEMail + "\n");
        } else if (cmd.equals("decode PDUs"))
        {
        	showText("decode some PDUs for demonstration and test\n\n");
        	//Test of decoding routine
            showText(SMSTools.getSMSText("0791198968004544040C911989684385620000408002804532800FEB721E145E97F331507D5DCEC700") + "\n");
            // Fixed sample PDU strings are decoded offline with SMSTools.getSMSText; no phone
            // connection is needed.
            showText(SMSTools.getSMSText("0791947101670000040485080039004010313131604020D737DB7C0EBBCF2E69D8BD6603C865D739DD22975DE3771B442DCFE9") + "\n");
            // This sample ends in a newline character, which is passed to the decoder as part of
            // the string.
            showText(SMSTools.getSMSText("0791947101670000040C9194617011078800004010023112914016D737DB7C0EBBCF2069D8BD66B340CDBA3B3D4603\n") + "\n");
            showText(SMSTools.getSMSText("0791448720900253040C9144775425208800003021620274900018C2B0B80C22A7C9A03A485D9F83C661361BD42EFF40") + "\n");
            showText(SMSTools.getSMSText("0791947101670000040485080039004010412121854024D737DB7C0EBBCF2E69D8BD6603C865D739DD22975DE3771B747DB3CDE7B0FB0C") + "\n");		
        } else if (cmd.equals("Exit"))
        {
        	showText("\tExit Button pressed\n");
        	showText("Stop Program GUI\n");
        	// Ends the JVM at once, so the closing separator at the end of actionPerformed is
        	// never written for Exit.
        	System.exit(0);
        }
        showText("-------------------------------------------\n");
    }
    
    public static void main(String args[])
    {
        //instantiate the GUI class with its own properties
        SMS mySMS = new SMS();
        // pack runs after the text area and button panel are added, so the frame is sized from
        // their preferred sizes; the frame keeps JFrame's default close action, so closing the
        // window only hides it and Exit is what ends the program.
        mySMS.setLocation(0,0);
        mySMS.pack();
        mySMS.setTitle("SMS Transceiver");
        mySMS.setVisible(true);
        // Called statically because ta is static; written after setVisible, so this greeting is
        // the first text in the area.
        showText("Start Program SMS Transceiver\n\n");
    }
}

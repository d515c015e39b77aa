/*
 * Static helpers that build outgoing SMS PDUs as byte arrays and decode incoming PDUs given as hex
 * strings. To send, getPDUPart maps text to one-byte codes with convertUnicode2GSM and packs them
 * with compress, and getPDUPartUCS2 uses UTF-16 bytes instead; both put a header in front that
 * holds the digits packed by convertDialNumber. To receive, getSMSText walks the hex string and
 * reads the sender with decodeAddressField or getFromOctet. It then reformats the timestamp and
 * unpacks the text with expand, which uses convertGSM2Unicode, or decodes it as UTF-16. No fields
 * exist, so calls share no state and can come in any order.
 */
package com.obvolor.sms.receiver;

public class SMSTools {

	/**
	 * Appends each char in order, so an empty array gives an empty string and a null array throws
	 * NullPointerException in the for-each loop.
	 */
	public static String convertCharArray2String(char[] chars) {
		String result = new String();
		
		for (char c: chars) {
			result= result+c;
		}
		
		return result;
	}
	

	/**
	 * Layout: two header bytes, a digit-count byte, a type byte, the packed digits, two bytes,
	 * 0xAA, a text-length byte, then the packed text, for a total of 8 + numberBytes.length +
	 * messageBytes.length. For example, "12345" packs to 3 bytes and "hi" to 2, giving 13 bytes.
	 */
	public static byte[] getPDUPart(String mobileNumber, boolean requestStatusReport, String message) {
		byte[] numberBytes = convertDialNumber(mobileNumber);
		byte[] messageBytes = compress(convertUnicode2GSM(message));
		byte[] pduPart = new byte[2+1+1+numberBytes.length+1+1+1+1+messageBytes.length];

		pduPart[0] = 0x11;
		pduPart[1] = 0;
		// This stores the count of digit characters, not packed bytes, so "12345" stores 5 while 3
		// bytes follow.
		pduPart[2] =(byte)mobileNumber.length();
		if ( requestStatusReport==true ) {
			pduPart[3] = (byte)0x91;
		} else {
			pduPart[3] = (byte)0x91;
		}
		System.arraycopy(numberBytes, 0, pduPart, 4, numberBytes.length);
		pduPart[4+numberBytes.length] = 0;
		pduPart[4+numberBytes.length+1] = 0;
		pduPart[4+numberBytes.length+2] = (byte)0xAA;
		// This stores the character count rather than the packed byte count; convertUnicode2GSM
		// makes one code per char, so "hi" stores 2 even though compress output is also 2 bytes
		// here only by coincidence of size.
		pduPart[4+numberBytes.length+3] = (byte)message.length();	

		System.arraycopy(messageBytes, 0, pduPart, 4+numberBytes.length+4, messageBytes.length);
			
		return pduPart;
		
	}

	/**
	 * Same layout as getPDUPart, but the text is stored unpacked and the byte after the two zeros
	 * is 8, which getSMSText reads back as the "08" UTF-16 case.
	 */
	public static byte[] getPDUPartUCS2(String mobileNumber, boolean requestStatusReport, String message) {
		byte[] numberBytes = convertDialNumber(mobileNumber);
		byte[] messageBytes = null;
		
		try {
			// Big-endian UTF-16 with no byte order mark, so "hi" becomes 4 bytes: 00 68 00 69.
			messageBytes = message.getBytes("UTF-16BE");
		} catch (Exception e) {
			messageBytes = message.getBytes();
		}
		
		byte[] pduPart = new byte[2+1+1+numberBytes.length+1+1+1+1+messageBytes.length];

		pduPart[0] = 0x11;
		pduPart[1] = 0;
		pduPart[2] =(byte)mobileNumber.length();
		if ( requestStatusReport==true ) {
			pduPart[3] = (byte)0x91;
		} else {
			pduPart[3] = (byte)0x91;
		}
		System.arraycopy(numberBytes, 0, pduPart, 4, numberBytes.length);
		pduPart[4+numberBytes.length] = 0;
		pduPart[4+numberBytes.length+1] = 8;
		pduPart[4+numberBytes.length+2] = (byte)0xAA;
		// Here the length is the byte count; values above 255 wrap in the byte cast.
		pduPart[4+numberBytes.length+3] = (byte)messageBytes.length;	

		System.arraycopy(messageBytes, 0, pduPart, 4+numberBytes.length+4, messageBytes.length);
			
		return pduPart;
		
	}

	/*
	 * Converts phone numbers into their byte representations
	 */
	static public byte[] convertDialNumber(String originalString) {
		int length = originalString.length();
		int lengthMod = length % 2;
		byte[] dialBytes;			

		// Odd numbers of digits need padding
		if (lengthMod != 0) {
			dialBytes = new byte[(length/2)+1];
		} else {
			dialBytes = new byte[(length/2)];
		}

		// Loop through each pair of chars
		for (int i=0, j=0; i<dialBytes.length; i++) {
			switch (originalString.charAt(j)) {
				case '0' : {dialBytes[i] += 0; break;}
				case '1' : {dialBytes[i] += 1; break;}
				case '2' : {dialBytes[i] += 2; break;}
				case '3' : {dialBytes[i] += 3; break;}
				case '4' : {dialBytes[i] += 4; break;}
				case '5' : {dialBytes[i] += 5; break;}
				case '6' : {dialBytes[i] += 6; break;}
				case '7' : {dialBytes[i] += 7; break;}
				case '8' : {dialBytes[i] += 8; break;}
				case '9' : {dialBytes[i] += 9; break;}
			}
			if ((j+1) < length ) {	
				switch (originalString.charAt(j+1)) {
					case '0' : {dialBytes[i] += 0x00; break;}
					case '1' : {dialBytes[i] += 0x10; break;}
					case '2' : {dialBytes[i] += 0x20; break;}
					case '3' : {dialBytes[i] += 0x30; break;}
					case '4' : {dialBytes[i] += 0x40; break;}
					case '5' : {dialBytes[i] += 0x50; break;}
					case '6' : {dialBytes[i] += 0x60; break;}
					case '7' : {dialBytes[i] += 0x70; break;}
					case '8' : {dialBytes[i] += 0x80; break;}
					case '9' : {dialBytes[i] += 0x90; break;}
				}
			} else {
				// Unpaired digit gets padded with 0xF
				dialBytes[i] += 0xF0;
			}	
			j += 2;
		}

		return dialBytes;
	}
	

	/*
	 * Decodes the Address Field contents into string
	 */	
	static public String decodeAddressField(String originalString) {
		// Input is hex text: two chars of digit count, then an optional "91" that becomes a
		// leading "+", then digit pairs with swapped nibbles. For example, "0691214365" decodes to
		// "+123456".
		int lengthAF;
		
		String string = "";
		String decodedString = "";
			
		// Calc number AF length as indicated in octet
		lengthAF = Integer.parseInt(originalString.substring(0, 2), 16);
		// Store entire AF
		string = originalString.substring(2, originalString.length());

		// Check AF for international prefix
		if (string.substring(0, 2).compareTo("91") == 0) {
			decodedString = "+";
			string = string.substring(2, string.length());			
		}	
		
		// Truncate pad if it exists
		if ((lengthAF % 2) != 0) {
			string = string.substring(0, string.length()-1);
		}		

		int i=0;
		// Swaps each pair of chars back into reading order; being a do-while, the body runs once
		// even when no chars remain after the prefix.
		do {				
			decodedString += string.substring(i+1,i+2) 
								+ string.substring(i,i+1);	
			i+=2;
		} while (i<string.length());
		
		return decodedString;
	}

	
	/**
	 * Drops the first four chars (count and type) when the input is longer than four, then swaps
	 * each pair of chars. For example, "05912143F5" goes through "2143F5" to "12345F" and then
	 * "12345". Unlike decodeAddressField it adds no "+", and a lone trailing char is ignored.
	 */
	public static String getFromOctet(String pdu){
		String fromOctet=pdu;
		if(fromOctet.length() > 4){
			fromOctet=fromOctet.substring(4);
		}
		String fromNumber="";
	 	for(int i=1; i<fromOctet.length(); i+=2){
			fromNumber=fromNumber+fromOctet.charAt(i);
			fromNumber=fromNumber+fromOctet.charAt(i-1);
		}
	 	if (fromNumber.endsWith("F")) fromNumber=fromNumber.substring(0,fromNumber.length()-1);
	 	return fromNumber;
	}
	
	/**
	 * Emits one code per char. Any char not listed becomes 63, the same code as '?'. Every listed
	 * char maps back to itself through convertGSM2Unicode.
	 */
	public static byte[] convertUnicode2GSM(String msg){
		byte[] gsmMsg=new byte[msg.length()];
		for(int i=0; i<msg.length(); i++) {
			switch(msg.charAt(i)){
				case '@':			gsmMsg[i]=0x0;		break;
				case '$':			gsmMsg[i]=0x2;		break;
				case '\n':			gsmMsg[i]=0xA;		break;
				case '\r':			gsmMsg[i]=0xD;		break;
				case ' ':			gsmMsg[i]=0x20;		break;				
				case '!':			gsmMsg[i]=0x21;		break;
				case '\"':			gsmMsg[i]=0x22;	break;
				case '#':			gsmMsg[i]=0x23;	break;
				case '%':			gsmMsg[i]=0x25;	break;
				case '&':			gsmMsg[i]=0x26;	break;
				case '\'':			gsmMsg[i]=39;		break;
				case '(':			gsmMsg[i]=40;		break;
				case ')':			gsmMsg[i]=41;		break;
				case '*':			gsmMsg[i]=42;		break;
				case '+':			gsmMsg[i]=43;		break;
				case ',':			gsmMsg[i]=44;		break;
				case '-':			gsmMsg[i]=45;		break;
				case '.':			gsmMsg[i]=46;		break;
				case '/':			gsmMsg[i]=47;		break;
				case ':':			gsmMsg[i]=58;		break;
				case ';':			gsmMsg[i]=59;		break;
				case '<':			gsmMsg[i]=60;		break;
				case '=':			gsmMsg[i]=61;		break;
				case '>':			gsmMsg[i]=62;		break;
				case '?':			gsmMsg[i]=63;		break;
				case '0':			gsmMsg[i]=48;		break;
				case '1':			gsmMsg[i]=49;		break;
				case '2':			gsmMsg[i]=50;		break;
				case '3':			gsmMsg[i]=51;		break;
				case '4':			gsmMsg[i]=52;		break;
				case '5':			gsmMsg[i]=53;		break;
				case '6':			gsmMsg[i]=54;		break;
				case '7':			gsmMsg[i]=55;		break;
				case '8':			gsmMsg[i]=56;		break;
				case '9':			gsmMsg[i]=57;		break;
				case 'A':			gsmMsg[i]=65;		break;
				case 'B':			gsmMsg[i]=66;		break;
				case 'C':			gsmMsg[i]=67;		break;
				case 'D':			gsmMsg[i]=68;		break;
				case 'E':			gsmMsg[i]=69;		break;
				case 'F':			gsmMsg[i]=70;		break;
				case 'G':			gsmMsg[i]=71;		break;
				case 'H':			gsmMsg[i]=72;		break;
				case 'I':			gsmMsg[i]=73;		break;
				case 'J':			gsmMsg[i]=74;		break;
				case 'K':			gsmMsg[i]=75;		break;
				case 'L':			gsmMsg[i]=76;		break;
				case 'M':			gsmMsg[i]=77;		break;
				case 'N':			gsmMsg[i]=78;		break;
				case 'O':			gsmMsg[i]=79;		break;
				case 'P':			gsmMsg[i]=80;		break;
				case 'Q':			gsmMsg[i]=81;		break;
				case 'R':			gsmMsg[i]=82;		break;
				case 'S':			gsmMsg[i]=83;		break;
				case 'T':			gsmMsg[i]=84;		break;
				case 'U':			gsmMsg[i]=85;		break;
				case 'V':			gsmMsg[i]=86;		break;
				case 'W':			gsmMsg[i]=87;		break;
				case 'X':			gsmMsg[i]=88;		break;
				case 'Y':			gsmMsg[i]=89;		break;
				case 'Z':			gsmMsg[i]=90;		break;
				case 'Я':			gsmMsg[i]=30;		break;
				case '_':			gsmMsg[i]=17;		break;
				case '§':			gsmMsg[i]=95;		break;
				case 'a':			gsmMsg[i]=97;		break;
				case 'b':			gsmMsg[i]=98;		break;
				case 'c':			gsmMsg[i]=99;		break;
				case 'd':			gsmMsg[i]=100;	break;
				case 'e':			gsmMsg[i]=101;	break;
				case 'f':			gsmMsg[i]=102;	break;
				case 'g':			gsmMsg[i]=103;	break;
				case 'h':			gsmMsg[i]=104;	break;
				case 'i':			gsmMsg[i]=105;	break;
				case 'j':			gsmMsg[i]=106;	break;
				case 'k':			gsmMsg[i]=107;	break;
				case 'l':			gsmMsg[i]=108;	break;
				case 'm':			gsmMsg[i]=109;	break;
				case 'n':			gsmMsg[i]=110;	break;
				case 'o':			gsmMsg[i]=111;	break;
				case 'p':			gsmMsg[i]=112;	break;
				case 'q':			gsmMsg[i]=113;	break;
				case 'r':			gsmMsg[i]=114;	break;
				case 's':			gsmMsg[i]=115;	break;
				case 't':			gsmMsg[i]=116;	break;
				case 'u':			gsmMsg[i]=117;	break;
				case 'v':			gsmMsg[i]=118;	break;
				case 'w':			gsmMsg[i]=119;	break;
				case 'x':			gsmMsg[i]=120;	break;
				case 'y':			gsmMsg[i]=121;	break;
				case 'z':			gsmMsg[i]=122;	break;
				case 'ь':			gsmMsg[i]=126;	break;
				case 'Ь':			gsmMsg[i]=94;		break;
				case 'Д':			gsmMsg[i]=91;		break;
				case 'Ц':			gsmMsg[i]=92;		break;
				case 'д':			gsmMsg[i]=123;	break;
				case 'ц':			gsmMsg[i]=124;	break;
				default:	gsmMsg[i]=63;		break;	// '?'
			}
		}
		return gsmMsg;
	}
	
	/**
	 * Letters and digits pass through by range before the switch; every other unlisted code
	 * becomes a space, whereas the encoder turns unknown chars into '?'.
	 */
	public static char convertGSM2Unicode(int c) {

		if ((c>='A') && (c<='Z')) {
			return (char)c;
		}
		if ((c>='a') && (c<='z')) {
			return (char)c;
		}
		if ((c>='0') && (c<='9')) {
			return (char)c;
		}
		
		switch (c) {
			case 0x00:			return '@';
			case 0x02:			return '$';
			case 0x0A:			return '\n';
			case 0x0D:			return '\r';
			case 17:			return '_';
			case 0x20:			return ' ';				
			case 0x21:			return '!';
			case 0x22:			return '\"';
			case 0x23:			return '#';
			case 0x25:			return '%';
			case 0x26:			return '&';
			case 0x27:			return '\'';
			case 30:			return 'Я';
			case 40:			return '(';
			case 41:			return ')';
			case 42:			return '*';
			case 43:			return '+';
			case 44:			return ',';
			case 45:			return '-';
			case 46:			return '.';
			case 47:			return '/';
			case 58:			return ':';
			case 59:			return ';';
			case 60:			return '<';
			case 61:			return '=';
			case 62:			return '>';
			case 63:			return '?';
			case 91:			return 'Д';
			case 92:			return 'Ц';
			case 94:			return 'Ь';
			case 95:			return '§';
			case 123:			return 'д';
			case 124:			return 'ц';
			case 126:			return 'ь';
			
			default:	return ' ';		
		}				
	}

	
	
	
	/**
	 * Packs 7-bit codes into ceil(7n/8) bytes, so 8 codes fit in 7 bytes and an empty array gives
	 * an empty result.
	 */
	static public byte[] compress(byte[] msg) {
		int length = msg.length;
		int cutoff = (length*7)/8;
		if (((length*7)%8) != 0) {
			cutoff++;
		}
		byte[] compressed = new byte[cutoff];
		int offset = 0;
	
		// Output byte j holds msg[i] shifted right by offset, with the low bits of msg[i+1]
		// filling the top. After seven bytes offset reaches 7 and i skips two codes, because that
		// next code was already spread over the earlier top bits. For "hi" (0x68, 0x69) the result
		// is E8 34.
		for (int i=0, j=0; j<compressed.length; j++) {							
			compressed[j] = (byte)((0x7F & msg[i]) >>> offset);
			offset++;
		
			// Reaches into next octet
			if ((i+1) < length ) {
				compressed[j] += (byte)(0xFF & (msg[i+1] << (8-offset)));
			}
			if (offset < 7) {
				i++;
			} else {
				offset = 0;
				i += 2;
			}
		}		
	
		return compressed;
	}

	
	
	/**
	 * Reads the leading SMSC length octet and skips that many octets. It then takes one type
	 * octet, the sender digit count len2, and the second hex char of the sender type octet, which
	 * chooses how the sender is decoded.
	 */
	public static String getSMSText(String pdu) {
		String retValue="";
		String smsc="";
				    
		int len1=Integer.parseInt(pdu.substring(0, 2), 16);
		smsc = pdu.substring(2, 2+len1*2);
		int at = 2+len1*2;
		String smsType = pdu.substring(at, at+2);
		at = at+2;
		int len2=Integer.parseInt(pdu.substring(at, at+2), 16);
		System.out.println("Len for address:"+len2);
		String typeNumber = pdu.substring(at+3, at+4);
		System.out.println("Type of number:"+typeNumber);
		String origNumber="";
		
		if (typeNumber.equals("1") || typeNumber.equals("0")) {
			// fix odd length to even
			// +1 because address format is odd
			if (len2 % 2 != 0) len2 = len2+1;
			// Spans the count octet, the type octet and len2 hex chars. A 12-char sender gives 16
			// chars and goes to getFromOctet; only len2 of 16 or more reaches decodeAddressField.
			String orig=pdu.substring(at, at+len2+4);
			System.out.println("Orig:"+orig);
			if (orig.length()>=20)
				origNumber=decodeAddressField(orig);		
			else
				origNumber=getFromOctet(orig);
				
		} else {
			
			// Hands decodeAddressField the count octet followed directly by the len2 chars,
			// leaving out the type octet.
			String tst=pdu.substring(at, at+2)+pdu.substring(at+4, at+4+len2);
			origNumber=decodeAddressField(tst);
		}
		System.out.println("Orig number:"+origNumber);
		
		// A sender of two chars or fewer gives an empty result with no further parsing.
		if (origNumber.length()<=2) {
			retValue="";
		} else {
			// skip the address field and the protocol identifier
			at = at + 6 + len2;
			String dcs = pdu.substring(at, at+2);
			at = at + 2;
			
			// The 14 hex chars hold seven octets with swapped nibbles, each group written in
			// reverse octet order. For example, "21300141526380" gives date "10.03.12", time
			// "14:25:36" and zone "08".
			String tmp = pdu.substring(at, at+14);
			
			// date
			String ts = tmp.substring(1, 2) + tmp.substring(0, 1);
			ts = tmp.substring(3, 4)+tmp.substring(2, 3)+"."+ts;
			String tmpD = tmp.substring(5, 6)+tmp.substring(4, 5)+"."+ts;

			// time
			ts = tmp.substring(11, 12) + tmp.substring(10, 11);
			ts = tmp.substring(9, 10) + tmp.substring(8, 9)+":"+ts;
			String time = tmp.substring(7, 8) + tmp.substring(6, 7)+":"+ts;

			// time zone
			String timeZone = tmp.substring(13, 14) + tmp.substring(12, 13);
			
			// deliver data
			at = at + 14;
			int udl = Integer.parseInt(pdu.substring(at, at+2), 16);
			at = at+2;
			// The user data runs to the end of the string; an odd trailing hex char is dropped
			// when pairs are turned into bytes.
			String pdu_text = pdu.substring(at, pdu.length());
			
			byte UserDataText[] = new byte [pdu_text.length()/2];
			for (int w=0; w<pdu_text.length()/2; w++)
				UserDataText[w] = (byte)(Integer.parseInt(pdu_text.substring(w*2, w*2+2), 16));
			
			// Java decodes UTF-16 without a byte order mark as big-endian; if decoding throws,
			// parsing falls through to 7-bit unpacking below.
			if ("08".equals(dcs)) {
				try {
					return	origNumber+" "+tmpD+" "+time+" +"+timeZone+" "+">"+new String(UserDataText, "UTF-16");
					
				} catch (Exception e) {
					// fall back to GSM 7-bit decoding
				}
			}
			
			String smstext = expand(UserDataText);
			if (smstext==null) 
				return "";
			// expand fills a last, partly used octet with an extra char; udl counts the septets.
			if (smstext.length() > udl) smstext = smstext.substring(0, udl);
				
			// The result has the form "sender date time +zone >text".
			retValue=origNumber+" "+tmpD+" "+time+" +"+timeZone+" "+">"+smstext;			
		}
		
		return retValue;
	}		
	/**
	 * Returns false for any byte below 0x1F; bytes 0x80 and above are negative in Java, so they
	 * also count as non-text.
	 */
	private static boolean isText(byte[] data) {
		for (int i=0; i<data.length; i++)
			if (data[i]<0x1F)
				return false;
		return true;
	}
	/**
	 * Unpacks septets: byte i is shifted left by (i-1)%7 and ORed with the bits carried from the
	 * previous byte, and the low 7 bits give one char. Every seventh byte also yields a second
	 * char from its top seven bits, so n bytes give n + n/7 chars.
	 */
	public static String expand(byte[] msg) {
		String expanded = new String("");
		int shift=0;
		int prev=0;

		// Initialize a second array with an extra element
		byte[] shifted = new byte[msg.length+1];


		// Copies msg one slot to the right, leaving shifted[0] unused so that loop index i matches
		// shift = (i-1)%7.
		for (int k=1; k<shifted.length; k++) {
			shifted[k] = msg[k-1];
		}


		// Move through the array chars one by one
		for (int i=1; i<shifted.length;i++) {
			int bite=(0xFF & shifted[i]);
			shift=(i-1)%7;

			int char1=(bite<<shift)|prev;
			expanded=expanded+(convertGSM2Unicode(0x7F&char1));

			if (shift==6) {
				int char2 = (bite >>> 1);
				expanded=expanded+(convertGSM2Unicode(0x7F&char2));
				prev=0;
			}
			else
				prev=0xFF&(bite >>> (7-shift));

		}

		return expanded;
	}
	/**
	 * Writes two uppercase hex chars per byte, high nibble first. Masking after int promotion
	 * handles negative bytes, so (byte)0xF5 gives 'F', '5'; convertCharArray2String turns the
	 * result into a String.
	 */
	public static char[] toHexString(byte[] bytes)
	{
		char[] outCaracters = new char[bytes.length * 2];
		int j=0;
		
		for(int index=0;index<bytes.length;index++) {
			
			switch(bytes[index]&0xf0) {
				case 0x00: outCaracters[j]='0'; break;
				case 0x10: outCaracters[j]='1'; break;
				case 0x20: outCaracters[j]='2'; break;
				case 0x30: outCaracters[j]='3'; break;
				case 0x40: outCaracters[j]='4'; break;
				case 0x50: outCaracters[j]='5'; break;
				case 0x60: outCaracters[j]='6'; break;
				case 0x70: outCaracters[j]='7'; break;
				case 0x80: outCaracters[j]='8'; break;
				case 0x90: outCaracters[j]='9'; break;
				case 0xa0: outCaracters[j]='A'; break;
				case 0xb0: outCaracters[j]='B'; break;
				case 0xc0: outCaracters[j]='C'; break;
				case 0xd0: outCaracters[j]='D'; break;
				case 0xe0: outCaracters[j]='E'; break;
				case 0xf0: outCaracters[j]='F'; break;
			}
			j++;
			switch(bytes[index]&0x0f) {
				case 0x00: outCaracters[j]='0'; break;
				case 0x01: outCaracters[j]='1'; break;
				case 0x02: outCaracters[j]='2'; break;
				case 0x03: outCaracters[j]='3'; break;
				case 0x04: outCaracters[j]='4'; break;
				case 0x05: outCaracters[j]='5'; break;
				case 0x06: outCaracters[j]='6'; break;
				case 0x07: outCaracters[j]='7'; break;
				case 0x08: outCaracters[j]='8'; break;
				case 0x09: outCaracters[j]='9'; break;
				case 0x0a: outCaracters[j]='A'; break;
				case 0x0b: outCaracters[j]='B'; break;
				case 0x0c: outCaracters[j]='C'; break;
				case 0x0d: outCaracters[j]='D'; break;
				case 0x0e: outCaracters[j]='E'; break;
				case 0x0f: outCaracters[j]='F'; break;
			}
			j++;
		}
		return outCaracters;
	}
}

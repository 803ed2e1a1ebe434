/*
 * Encodes and decodes the control protocol between the control client and the cache server over a
 * socket. Every message starts with one type byte; TDEL and TPOL carry one string, RPOL carries
 * two, and RLS carries a count followed by entries. Integers are four bytes little-endian, strings
 * are a four-byte length followed by UTF-8 bytes, and dates are eight little-endian bytes counting
 * nanoseconds. The reader must call readMsgType first and then the matching read method, because
 * the stream has no other framing.
 */
package lab15.jsimon.msg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Date;

public class MsgControl {
	
	public DataInputStream in = null;
	public DataOutputStream out =null;
	
	/**
	 * Type codes on the wire. getType and getByteType map them to and from their names, and both
	 * throw RuntimeException for any other value.
	 */
	private static final byte TFLUSH = 61;
	private static final byte TDEL = 62;
	private static final byte TLS = 63;
	private static final byte TPOL = 64;
	private static final byte TQUIT = 65;
	private static final byte RFLUSH = 66;
	private static final byte RDEL = 67;
	private static final byte RLS = 68;
	private static final byte RPOL = 69;
	private static final byte RQUIT = 70;
	private static final byte RERROR = 99;
	
	public MsgControl (Socket fd) {
		try {
			in = new DataInputStream (fd.getInputStream());
			out = new DataOutputStream (fd.getOutputStream());
		} catch (IOException e) {
			throw new RuntimeException("Cannot get DataStream for in or out");
		}
	}
	
	/**
	 * Stateless conversion helpers shared by the write and read methods.
	 */
	private static class Serializable {
		
		public static byte[] intToLittle (int value) {
		    byte b3 = (byte)((value >> 24) & 0xff);
		    byte b2 = (byte)((value >> 16) & 0xff); // 0xff --> 11111111
		    byte b1 = (byte)((value >> 8) & 0xff);
		    byte b0 = (byte)(value & 0xff);
		    // Least significant byte first: 258 becomes {2, 1, 0, 0}.
		    return new byte[] {b0, b1, b2, b3};
		}
		
		public static int littleToInt (byte [] numLittle){
		    int byte3Part = (numLittle[3]&0xff)<<24;
		    int byte2Part = (numLittle[2]&0xff)<<16; // 0xff --> 11111111
		    int byte1Part = (numLittle[1]&0xff)<<8;
		    int byte0Part = numLittle[0]&0xff;
		    // Masking with 0xff stops sign extension, so the byte -1 contributes 255; {2, 1, 0, 0}
		    // gives back 258.
		    return (byte3Part | byte2Part | byte1Part | byte0Part);
		}
		
		public static byte[] dateToLong (Date date) {
			// Milliseconds since the epoch are scaled to nanoseconds, so 1 ms becomes 1000000 and
			// is sent as {64, 66, 15, 0, 0, 0, 0, 0}.
			long valor = date.getTime()*1000000L;
			byte b7 = (byte)((valor >> 56) & 0xffL);
			byte b6 = (byte)((valor >> 48) & 0xffL);
			byte b5 = (byte)((valor >> 40) & 0xffL);
			byte b4 = (byte)((valor >> 32) & 0xffL);
			byte b3 = (byte)((valor >> 24) & 0xffL);
			byte b2 = (byte)((valor >> 16) & 0xffL);
			byte b1 = (byte)((valor >> 8) & 0xffL);
			byte b0 = (byte)(valor & 0xffL);	
			return new byte[] {b0, b1, b2, b3, b4, b5, b6, b7};
		}
		
		public static Date longToDate (byte[] dateLong) {
			long b7 = (dateLong[7]&0xffL) << 56;
			long b6 = (dateLong[6]&0xffL) << 48;
			long b5 = (dateLong[5]&0xffL) << 40;
			long b4 = (dateLong[4]&0xffL) << 32;
			long b3 = (dateLong[3]&0xffL) << 24;
			long b2 = (dateLong[2]&0xffL) << 16;
			long b1 = (dateLong[1]&0xffL) << 8;
			long b0 = dateLong[0]&0xffL;	
			
			long nanoseg = (b7 | b6 | b5 | b4 | b3 | b2 | b1 | b0);	
			// Dividing by 1000000 returns to milliseconds, which undoes the scaling done by
			// dateToLong.
			return new Date(nanoseg/1000000L);
		}

		public static byte[] stringToUTF8(String text) throws UnsupportedEncodingException {
			return text.getBytes("UTF-8");
		}
		
		public static String UTF8ToString(byte[] codingBytes) throws UnsupportedEncodingException {
			return new String(codingBytes, "UTF-8");
		}
	}
	
		public static byte getByteType(String typ) {
			switch(typ) {
			case "TFLUSH":
				return TFLUSH;
			case "TDEL":
				return TDEL;
			case "TLS":
				return TLS;
			case "TPOL":
				return TPOL;
			case "TQUIT":
				return TQUIT;
			case "RFLUSH":
				return RFLUSH;
			case "RDEL":
				return RDEL;
			case "RLS":
				return RLS;
			case "RPOL":
				return RPOL;
			case "RQUIT":
				return RQUIT;
			case "RERROR":
				return RERROR;
			}	
			throw new RuntimeException("typname: bad message type");
		}

		public static String getType(byte typ) {
			switch(typ) {
			case TFLUSH:
				return "TFLUSH";
			case TDEL:
				return "TDEL";
			case TLS:
				return "TLS";
			case TPOL:
				return "TPOL";
			case TQUIT:
				return "TQUIT";
			case RFLUSH:
				return "RFLUSH";
			case RDEL:
				return "RDEL";
			case RLS:
				return "RLS";
			case RPOL:
				return "RPOL";
			case RQUIT:
				return "RQUIT";
			case RERROR:
				return "RERROR";
			}	
			throw new RuntimeException("typname: bad message type");
		}
		
		private void writeString(String str) throws IOException {
		  byte[] strBytes = Serializable.stringToUTF8(str);
			
		  // The length is the UTF-8 byte count, not the character count, so non-ASCII names still
		  // frame correctly; "LRU" goes out as {3, 0, 0, 0} followed by three bytes.
		  byte[] lengthBytes = Serializable.intToLittle(strBytes.length);
		  out.write(lengthBytes);
		  out.write(strBytes);
		}
		
		// Client Messages
		public void writeFlush() throws IOException {
			out.writeByte(TFLUSH);
			// Each write method flushes, so the peer waiting in readMsgType receives the whole
			// message at once.
			out.flush();
		}
		
		// Server Messages
		public void writeRFlush() throws IOException {
			out.writeByte(RFLUSH);
			out.flush();
		}
		
		// Client Messages
		public void writeDel(String resourceName) throws IOException {
			out.writeByte(TDEL);
			
			writeString(resourceName);
			out.flush();
		}
		
		// Server Messages
		public void writeRDel() throws IOException {
			out.writeByte(RDEL);
			out.flush();
		}
		
		// Client Messages
		public void writeLs() throws IOException {
			out.writeByte(TLS);
			out.flush();
		}
		
		// Server Messages
		public void writeRLs(String[] names, int[] bytes, Date[] dates, int lRead) throws IOException {
			out.writeByte(RLS);
			
			// The first lRead elements of the three arrays are sent, so each array must hold at
			// least that many. Each entry is a name string, a four-byte size and an eight-byte
			// date.
			byte[] lengthRead = Serializable.intToLittle(lRead);
			out.write(lengthRead);

			for (int i = 0; i < lRead; i++){
        
				writeString(names[i]);

				byte[] lengthBytes = Serializable.intToLittle(bytes[i]);
				out.write(lengthBytes);
    
				byte[] dat = Serializable.dateToLong(dates[i]);
				out.write(dat);
			}
			out.flush();
		}
		
		// Client Messages
		public void writePol(String policy) throws IOException {
			out.writeByte(TPOL);
			
			writeString(policy);
			out.flush();
		}
		
		// Server Messages
		public void writeRPol(String currentPol, String newPol) throws IOException {
			out.writeByte(RPOL);
			
			writeString(currentPol);
			writeString(newPol);
			out.flush();
		}
		
		// Client Messages
		public void writeQuit() throws IOException {
			out.writeByte(TQUIT);
			out.flush();
		}
		
		// Server Messages
		public void writeRQuit() throws IOException {
			out.writeByte(RQUIT);
			out.flush();
		}
		
		// Server Messages
		public void writeRError() throws IOException {
			out.writeByte(RERROR);
			out.flush();
		}
		
		// General Messages
		public String readMsgType() throws IOException {
			byte byteType = in.readByte();
			// A byte outside the known codes makes getType throw an unchecked RuntimeException.
			return getType(byteType);
		}
		
		private int readInt() throws IOException {
			// readByte throws EOFException if the stream ends partway through the four bytes.
			byte b0 = in.readByte();
			byte b1 = in.readByte();
			byte b2 = in.readByte();
			byte b3 = in.readByte();
			return Serializable.littleToInt(new byte[] {b0,b1,b2,b3});
		}
		
		private String readString() throws IOException {
			int lengthBytes = readInt();
			byte[] strBytes = new byte[lengthBytes];
			// readFully blocks until all lengthBytes have arrived, so a string split across TCP
			// segments is still read whole.
			in.readFully(strBytes, 0, lengthBytes);
			return Serializable.UTF8ToString(strBytes);
		}
		
		public String readRLs() throws IOException {
			// Builds one line per entry, for example "a.html 120 bytes " followed by Date.toString
			// and a newline. A count of zero returns the empty string.
			String Ls = "";
			int lengthRead = readInt();
			for(int i = 0; i <lengthRead; i++){
				Ls += readString() +" ";
				Ls += readInt() +" bytes ";
				byte[] dateLong = new byte[8];
				in.readFully(dateLong);
				Date date = Serializable.longToDate(dateLong);
				Ls += date + "\n";				
			}
		return Ls;
		}
		
		/**
		 * Server-side readers for the single string that follows a TDEL or TPOL type byte.
		 */
		public String readTDel() throws IOException {
			return readString();
		}
		
		public String readTPol() throws IOException {
			return readString();
		}
		
		public String readRPol() throws IOException {
			String currentPolicy = readString(); 
			String newPolicy = readString();
			return "changed from " + currentPolicy + " to " + newPolicy;
		}
		
}

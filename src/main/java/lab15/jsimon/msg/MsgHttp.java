/*
 * Reads an HTTP request line from a socket and writes raw response bytes. It also supplies a fixed
 * HTML page for resources that are not found.
 */
package lab15.jsimon.msg;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MsgHttp {
	
	public DataInputStream in = null;
	public DataOutputStream out =null;
	private BufferedReader buffIn = null;
	
	public MsgHttp(DataInputStream dis, DataOutputStream dos) {
		// Request text is read through a BufferedReader over the input stream, while responses go
		// straight to the given output stream.
		buffIn = new BufferedReader(new InputStreamReader(dis));
		out = dos;
	}
	
	public static String responseStandard() {
    // escribo la respuesta (HTML)
    String body = "<html>\r\n"; 
    body += "<head>\r\n <h1>bienvenido a la practica 1</h1> </head>\r\n";
    body += "<body>\r\n recurso no encontrado</body>\r\n";
    body += "</html>\r\n\r\n"; 

    return body;
	}
	
	public String readPetition() throws IOException {
		return buffIn.readLine(); //GET /hola.html HTTP/1.1
	}
	
	public String resourcePetition(String petition) {
		String str = "";
		// The second space-separated token is the path, so "GET /hola.html HTTP/1.1" yields
		// "/hola.html"; a line with no space yields "".
		String[] choppedStr= petition.split(" ");
		if (choppedStr.length > 1)
			str = choppedStr[1];
		return str;
	}
	
	public void writeResponse(byte[] response) {
		try {
			out.write(response);
		} catch (IOException e) {
			// Write failures are printed and swallowed, so callers get no signal that a response
			// was lost.
			e.printStackTrace();
		}
	}
}

/*
 * Wraps one socket and its data streams. initialize must run before fd, in or out are used, and
 * closeAll releases all three.
 */
package lab15.jsimon.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class Connection {
	
	protected int port = -1;
	public Socket fd = null;
	public DataInputStream in = null;
	public DataOutputStream out = null;
	
	public Connection(int portNumber) {
		port = portNumber;
	}
	
	public void initialize (String machine, Socket socket) {
		try {
			if (socket == null)
				fd = new Socket(machine, port);
			else
				fd= socket;
			in = new DataInputStream(fd.getInputStream());
			out = new DataOutputStream(fd.getOutputStream());
		} catch (Exception e){
			// Any failure, such as an unknown host or a refused connection, closes whatever was
			// opened and becomes an unchecked RuntimeException.
			closeAll();
			throw new RuntimeException("initialize fails, aborted connection");
		}
	}
	
	public void closeAll() {
		try {
			if (fd != null)
				fd.close();
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} catch (Exception e) {};
	}
	
	public int getPort(Connection connect) {
		return connect.port;
	}
		
}

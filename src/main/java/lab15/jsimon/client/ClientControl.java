/*
 * Command-line client that sends one control command to the cache server on localhost port 9090
 * and prints the result. main picks the command from the arguments. Each command method writes a
 * request through MsgControl, reads the reply type byte and, for ls and policy, then reads the
 * reply body. An IOException in any command closes the socket through close and reports the error
 * on standard error.
 */
package lab15.jsimon.client;

import java.io.IOException;

import lab15.jsimon.connection.Connection;
import lab15.jsimon.msg.MsgControl;

public class ClientControl {
	Connection connect;
	MsgControl msgControl;
	String machineCnt;
	
	public ClientControl(String machine, int port) {
		connect = new Connection(port);
		machineCnt = machine;
		// Passing null makes Connection open a new socket to machine. MsgControl then builds its
		// own streams over that same socket, so initialize must run before it.
		connect.initialize(machine, null);
		msgControl = new MsgControl(connect.fd);
	}
	
	public void flush() {
		try {
			msgControl.writeFlush();
			// The == test holds for an RERROR reply because getType returns string literals, and
			// identical literals are the same interned object.
			if (msgControl.readMsgType() == "RERROR") {
				System.out.println("Cannot did Flush, try later");
				return;
			}
		System.out.println("ok");
		} catch (IOException e) {
			close();
			System.err.println("Connection Error: Client'll be closed");
		}
	}
	
	public void del(String file) {
		try{
			msgControl.writeDel(file);
			if (msgControl.readMsgType() == "RERROR") {
				System.out.println("Not found");
				return;
			}
			System.out.println("ok");
		} catch (IOException e) {
			close();
			System.err.println("Connection Error: Client'll be closed");
		}
	}
	
	public void ls() {
		try {
			msgControl.writeLs();
			// The body is read only after a non-error type byte; readRLs then consumes the count
			// and every entry the server sent.
			if (msgControl.readMsgType() == "RERROR") {
				System.out.println("Cache empty");
				return;
			}
		System.out.println(msgControl.readRLs());
		} catch (IOException e) {
			close();
			System.err.println("Connection Error: Client'll be closed");
		}
	}
	
	public void policy(String policy) {
		try {
			msgControl.writePol(policy);
			if (msgControl.readMsgType() == "RERROR") {
				System.out.println("Cannot did Policy, try later");
				return;
			}
		// readRPol consumes the two strings that follow RPOL and formats them as "changed from X
		// to Y".
		System.out.println(msgControl.readRPol());
		} catch (IOException e) {
			close();
			System.err.println("Connection Error: Client'll be closed");
		}
	}
	
	public void quit () {
		try {
			msgControl.writeQuit();
			if (msgControl.readMsgType() == "RERROR") {
				System.out.println("Cannot did Quit, try later");
				return;
			}
		System.out.println("ok");
		} catch (IOException e) {
			close();
			System.err.println("Connection Error: Client'll be closed");
		}
	}
	
	public void close() {
		connect.closeAll();
	}
	
	public static void main(String[] args){
		// The socket is opened before the arguments are checked.
		ClientControl client = new ClientControl("localhost", 9090);
		
		// One argument selects quit, ls or flush; two arguments select policy or del, with the
		// second argument as its parameter.
		if (args.length == 1 ) {
			if (args[0].compareTo("quit") == 0){
				client.quit();
			} else if (args[0].compareTo("ls") == 0) {
				client.ls();
			} else if (args[0].compareTo("flush") == 0) {
				client.flush();
			} else {
				throw new RuntimeException("Wrong Command Line");
			}
		} else if (args.length == 2) {
			if (args[0].compareTo("policy") == 0) {
				client.policy(args[1]);
			} else if (args[0].compareTo("del") == 0) {
				client.del(args[1]);
			}
		} else {
			throw new RuntimeException("Wrong Command Line");			
		}
	}
 
}

package lab15.jsimon.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import lab15.jsimon.cache.Cache;
import lab15.jsimon.connection.Connection;
import lab15.jsimon.msg.MsgHttp;

public class Server {
	private static Connection connectHttp = null;
	private static Connection connectControl = null;

	private ServerSocket skHttp;
	private ServerSocket skControl;
	//Flag which stops Http accept
	private static Boolean exitingHttp = false;
	//Flag which stops Control accept
	private static Boolean exitingControl = false;
	
	private MsgHttp msgHttp = null;
	private String myWebDir = null;
	private static Cache ch = null;
	
	private static final int portHttp = 8181;
	private static final int portControl = 9090;

	public Server(String myDir) {
		this.myWebDir = myDir;
		connectHttp = new Connection(portHttp);
		connectControl = new Connection(portControl);
		ch = new Cache(myWebDir);
		try {
			skHttp = new ServerSocket(portHttp);
			skControl = new ServerSocket(portControl);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Server Socket Exception");
		}
	}
	/**
	 * Run server in two threads, which respectively accept a connection from a robot and from a 
	 * command line
	 * */
	public void runserver() {
		exitingControl = false;
		exitingHttp = false;
		System.out.println("Server run: ");
		System.out.println(skHttp+"\n"+skControl);
		
		Thread t1, t2;
		
		t1 = new Thread(){

			@Override
			public void run() {
				while (!exitingHttp) {
					//follow here the html cache functionalities
					try {
						connectHttp.initialize(null,skHttp.accept());
						processHtml();
						connectHttp.closeAll();
					
					} catch (IOException e) {
						System.err.println
							("Have some problem to initialize the connect to a client http");
						connectHttp.closeAll();
					}
				}
			}
		};
		//Each accepted control connection is handled by its own worker thread
		t2 = new Thread(){

			@Override
			public void run() {
				while (!exitingControl) {
					try {
						connectControl = new Connection(portControl);
						connectControl.initialize(null,skControl.accept());				
						(new Thread(new WorkerControl(connectControl,ch))).start();
					} catch (IOException e) {
						System.err.println
							("Have some problem to initialize the connect to a client control");
						connectControl.closeAll();
					}
				}
			}
		};
		//Starting these threads!
		t1.start();
		t2.start();
	}
	/**
	 * In this function we're waiting for robot's petition.
	 * */
	public void processHtml() {
		msgHttp = new MsgHttp(connectHttp.in,connectHttp.out);
		
		try{
			String petition = msgHttp.readPetition();
			if(petition==null) return;
			System.out.println(petition);
			String resource = msgHttp.resourcePetition(petition);
			//Favicon requests are ignored
			if(resource.compareTo("/favicon.ico")==0){
				return;
			}
			byte[] resourceCache = ch.getResource(resource);
			if(resourceCache == null) {
				String response = MsgHttp.responseStandard();
				msgHttp.writeResponse(response.getBytes(StandardCharsets.US_ASCII));
			} else {
				//In this case, we have found the resource in cache
				msgHttp.writeResponse(resourceCache);
			}
		}catch(IOException e){
			System.err.println("Cannot read request, connection'll be closed");
		}finally{
			connectHttp.closeAll();
		}
	}
	
	/**
	 * Closing all connections and server
	 * */
	public static void closeAll() {
		exitingControl = true;
		exitingHttp = true;
		connectControl.closeAll();
		connectHttp.closeAll();
		System.exit(0);
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			throw new RuntimeException("Wrong Command Line");
		}
		Server srv = new Server(args[0]);
		srv.runserver();
	}

}

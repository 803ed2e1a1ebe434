package lab15.jsimon.server;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import lab15.jsimon.cache.Cache;
import lab15.jsimon.connection.Connection;
import lab15.jsimon.msg.MsgControl;

/**
 * Worker implements runnable in order to process a control connection. We
 * provide a thread for each control connection, different than http connections.
 * 
 */
class WorkerControl implements Runnable {
	private Connection connectControl = null;
	private MsgControl msgControl = null;
	private Cache ch = null;

	/**
	 * Constructor.
	 * @param conControl
	 * @param cache
	 */
	WorkerControl(Connection conControl, Cache cache) {
		this.connectControl = conControl;
		this.msgControl = new MsgControl(connectControl.fd);
		this.ch = cache;
	}

	@Override
	public void run() {
		processControl();
		connectControl.closeAll();
	}

	/**
	 * In this function we're waiting for control requests and answering each
	 * of them until the connection fails or a quit is received.
	 */
	public void processControl() {
		try {
			while (true) {
				String msgType = msgControl.readMsgType();
				System.out.println(msgType);
				if (msgType == "TFLUSH") {
					if (!ch.flush()) {
						msgControl.writeRError();
					}
					else {
						msgControl.writeRFlush();
					}
				} else if (msgType == "TDEL") {
					String resourceName = msgControl.readTDel();
					System.out.println(resourceName);
					if (!ch.search(resourceName)) {
						msgControl.writeRError();
					}
					else {
						msgControl.writeRDel();
						ch.delete(resourceName);
					}
				} else if (msgType == "TLS") {
					// We have always datas for 5 file for ls response
					Cache.Value val = null;
					String[] keys = new String[5];
					int[] bytes = new int[5];
					Date[] dates= new Date[5];
					int i = 0;
					Iterator<String> iter = ch.getMapIterator();
					while (iter.hasNext()) {
						keys[i] = iter.next();
						val = ch.getValue(keys[i]);
						bytes[i] = val.getBytes().length;
						dates[i] = val.getInserted();
						i++;
					}
					//If no resources in a cache, raise an error
					if(i==0){
						msgControl.writeRError();
					}
					else {
						msgControl.writeRLs(keys,bytes,dates,i);
					}
				} else if (msgType == "TPOL") {
					String policy = msgControl.readTPol();
					String currentPol = ch.currentPol();
					System.out.println(policy);
					if (!ch.policy(policy)) {
						msgControl.writeRError();
					}
					else{
						msgControl.writeRPol(currentPol, policy);
					}
				} else if (msgType == "TQUIT") {
					msgControl.writeRQuit();
					Server.closeAll();
				}else{
					throw new IOException("typname: bad message type");
				}
			}
		} catch(IOException e) {
			System.err.println("Server cannot read any request, control connection'll be closed");
			connectControl.closeAll();
		}
	}
}

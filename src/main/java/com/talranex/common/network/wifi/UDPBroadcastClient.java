/*
 * Checks whether a responder is reachable on the local network by broadcasting the text "echo" to
 * UDP port 18196 and waiting for a reply whose payload is exactly "ostecedu". validate() starts
 * one run on an IO thread. sendAndReceive sends a first packet, hands further sends (every 100 ms,
 * up to 600) to a second IO thread, and then blocks in a receive loop on the same socket. Results
 * go back through the weakly held handler: validateDidReceive with the sender's address on a
 * match, or validateDidFail once more than 60 seconds have passed while still open. close() only
 * clears a flag that the loop checks between receives.
 */
package com.talranex.common.network.wifi;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ThreadManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPBroadcastClient {

	private byte[] msg;
	/**
	 * Static, so every instance shares one socket; the sender thread and the receive loop of a run
	 * both use it.
	 */
	private static DatagramSocket dSocket;
	private static final int POST = 18196;
	MulticastSocket ms = null;
	private WeakReference<UDPBroadcastClientHandler> mHandler = null;
	public interface UDPBroadcastClientHandler{
		public void validateDidReceive(String ip);
		public void validateDidFail();
	}
	private boolean isOpen = true;
	private String tag = "UDPBroadcastClientHandler";
	
	public UDPBroadcastClient(UDPBroadcastClientHandler handler) {
		mHandler = new WeakReference<UDPBroadcastClientHandler>(handler);
	}
	private boolean isValidating = false;
	
	public void validate() {
		Log.i(tag, "validate "+ isValidating);
		// isValidating is set to true after scheduling and is not cleared here, so later calls on
		// the same instance only log.
		if (!isValidating ) {
			ThreadManager.getIO().execute(new Runnable() {
				
				@Override
				public void run() {
					sendAndReceive();
				}
			});
			isValidating = true;
		}
	}
	
	private int tryCount = 0;
	private void sendAndReceive(){
		InetAddress broadCastAddress = null;
		try {
			broadCastAddress = InetAddress.getByName(ETGlobal.fixedHost("255.255.255.255"));
			// Passing null creates an unbound socket; the first send binds it to an ephemeral
			// port, and replies sent back to that port are read by receive below.
			dSocket = new DatagramSocket(null);
			dSocket.setBroadcast(true);
			String msg = "echo";
			final DatagramPacket dPacket = new DatagramPacket(msg.getBytes(),
					msg.getBytes().length, broadCastAddress, POST);
			try {
				dSocket.send(dPacket);
			} catch (IOException e1) {
				dSocket.close();
				// retry the whole validation after a short pause
				ThreadManager.getCache().execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sendAndReceive();
					}
				});
				// Returning here still runs the finally block and closes the socket. Each failed
				// first send schedules another full attempt, with no retry limit.
				return;
			}
			// 600 sends 100 ms apart span about 60 seconds, matching the receive timeout; the loop
			// stops early when send throws, for example after a matching reply closes the socket.
			ThreadManager.getIO().execute(new Runnable() {
				
				@Override
				public void run() {
                    int count = 0;
					while(count++<600){
						try {
							Log.i(tag, "did send");
							dSocket.send(dPacket);
							Thread.sleep(100);
						} catch (IOException e) {
							Log.i(tag , "exception " + e.getLocalizedMessage());
							e.printStackTrace();
							break;
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
				}
			});
			// Replies longer than 100 bytes are truncated; the eight-byte match string fits.
			byte[] InBuf = new byte[100];
			DatagramPacket drPacket = new DatagramPacket(InBuf, InBuf.length);
			long startReceiveDate = System.currentTimeMillis() ;
			long receiveDate = System.currentTimeMillis();
			
			while(true){
				// After close(), no receive is attempted and the check below exits without calling
				// the handler.
				if (isOpen) {
					receiveDate = System.currentTimeMillis();
					try {
						dSocket.receive(drPacket);
						String s ;
						String ip = drPacket.getAddress().getHostAddress();
						s = new String(drPacket.getData(), drPacket
								.getOffset(), drPacket.getLength());
						Log.i(tag, "receive from ip "+ ip +" result "+s );
						if (s.contentEquals("ostecedu")) {
							dSocket.close();
							mHandler.get().validateDidReceive("receive from "+ ip);
							Log.i(tag, "valida success");
							return;
						}
					}catch (Exception e) {
						e.printStackTrace();
						Log.i(tag , "exception " + e.getLocalizedMessage());
					}
				}
				// receiveDate is taken just before each receive, so a run that starts at 0 fails
				// once a receive begins after 60001 ms. A receive that blocks is not interrupted
				// by this check.
				if (!isOpen || receiveDate - startReceiveDate > 60000) {
					Log.i(tag, "valida failed");	
					if (isOpen) {
						mHandler.get().validateDidFail();
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(tag , e.getLocalizedMessage());
			
		}finally{
			if (dSocket != null) {
				dSocket.close();
			}
		}
	
	}

	public void close(){
		// A receive that is already blocked keeps waiting until a packet arrives or the socket is
		// closed.
		isOpen = false;
		Log.i(tag, "valida close");	
	}
}

/*
 * Two blocking UDP exchanges on port 8196 through one static socket bound to that port. batt()
 * sends "batt" to the host in ETGlobal.ip and returns the last reply that is a substring of
 * "-101234". search() broadcasts "echo" and a five-byte probe, then collects the distinct sender
 * addresses other than this device's own. Both read with a one-second timeout, stop after a fixed
 * number of failed reads, and close the socket before returning. Because both bind the same port,
 * a call made while another socket holds that port fails to bind and returns an empty result.
 */
package com.talranex.common.network.wifi;

import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ETTool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UDPClient {

	private byte[] msg;
	private static DatagramSocket dSocket;
	private static final int POST = 8196;
	MulticastSocket ms = null;

	public UDPClient(byte[] msg) {

	}

	public String batt() {
		InetAddress broadCastAddress = null;
		try {
			broadCastAddress = InetAddress.getByName(ETGlobal.ip);
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}

		try {
			System.out.println("DatagramSocket");
			// Source and destination port are both 8196, so the reply is expected on the port this
			// socket listens on.
			dSocket = new DatagramSocket(POST);
			dSocket.setBroadcast(true);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return "";
		}

		String msg = "batt";

		DatagramPacket dPacket = new DatagramPacket(msg.getBytes(),
				msg.getBytes().length, broadCastAddress, POST);

		try {
			dSocket.send(dPacket);

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		byte[] InBuf = new byte[1500];

		DatagramPacket drPacket = new DatagramPacket(InBuf, InBuf.length);

		String s = "";
		int count = 0;

		// keep the last valid reply until the socket times out repeatedly
		while (true) {
			try {
				// Set on every pass. A steady stream of replies keeps the loop running, and each
				// failed read counts toward the exit.
				dSocket.setSoTimeout(1000);
				dSocket.receive(drPacket);

				String received = new String(drPacket.getData(), drPacket.getOffset(),
						drPacket.getLength());

				// A reply is kept only if it occurs inside "-101234": "-1", "0" or "12" are
				// accepted, "5" or "99" are ignored. A later accepted reply overwrites an earlier
				// one.
				if ("-101234".contains(received)) {
					s = received;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// count is never reset, so the third exception in total ends the loop (count goes
				// 0, 1, 2, then breaks), at least three seconds when the exceptions are timeouts.
				if (count > 1) {
					break;
				} else {
					count++;
				}
			}
		}
		dSocket.close();
		return s;
	}

	public List<String> search() {
		StringBuilder sb = new StringBuilder();
		// The socket is bound to the same port it broadcasts to, so it receives its own packets;
		// this address is used to drop them.
		String ip = ETTool.getLocalIpAddress(true);
		InetAddress broadCastAddress = null;
		try {
			broadCastAddress = InetAddress.getByName(ETGlobal.fixedHost("255.255.255.255"));
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}

		try {
			System.out.println("DatagramSocket");
			dSocket = new DatagramSocket(POST);
			dSocket.setBroadcast(true);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return new ArrayList<String>();
		}

		if (msg != null) {
			int nlen = msg.length;
		}

		String msg = "echo";

		final DatagramPacket dPacket = new DatagramPacket(msg.getBytes(),
				msg.getBytes().length, broadCastAddress, POST);

		// Extra probe sent twice after each "echo"; its bytes are sent as they stand and are not
		// interpreted here.
		final DatagramPacket dPacket1 = new DatagramPacket(new byte[] {
				(byte) 0xc2, 0x76, 0x65, 0x72, (byte) 0xc2 }, 5,
				broadCastAddress, POST);

		try {
			System.out.println("msg");
			dSocket.send(dPacket);
			dSocket.send(dPacket1);
			dSocket.send(dPacket1);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			// A short pause before the first read.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] InBuf = new byte[1500];

		DatagramPacket drPacket = new DatagramPacket(InBuf, InBuf.length);

		String s;

		System.out.println("receive");
		int count = 0;

		List<String> iplist = new ArrayList<String>();
		boolean hasIp = false;
		while (true) {
			try {
				dSocket.setSoTimeout(1000);
				dSocket.receive(drPacket);
				s = new String(drPacket.getData(), drPacket.getOffset(),
						drPacket.getLength());
				hasIp = false;
				if (ip.equals(drPacket.getAddress().getHostAddress())) {
					continue;
				}
				// A linear duplicate check keeps each address once, in the order first heard.
				for (String string : iplist) {
					if (string
							.equals(drPacket.getAddress().getHostAddress()))
						hasIp = true;
				}
				if (!hasIp) {
					iplist.add(drPacket.getAddress().getHostAddress());
					System.out.println("drPacket.getAddress().getHostAddress()======="
									+ drPacket.getAddress().getHostAddress());
				}
			} catch (IOException e) {
				e.printStackTrace();

				// Each of the first four IOExceptions (count 0 to 3) resends all three probes. The
				// fifth, with count 4, ends the loop, so listening lasts at least five seconds
				// when no one answers.
				if (count > 3) {
					break;
				} else {
					try {
						dSocket.send(dPacket);

						dSocket.send(dPacket1);
						dSocket.send(dPacket1);
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					count++;
				}

			}
		}

		dSocket.close();

		System.out.println(" sb.toString()" + sb.toString());

		return iplist;
	}

}

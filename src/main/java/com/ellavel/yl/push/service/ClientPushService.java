/*
 * Keeps one TCP connection to a push server. The constructor opens the socket and its output
 * stream, and send writes UTF-8 text to it. run, on its own thread, reads the socket and hands
 * each decoded chunk to the PushListener. Any read error or end of stream closes the streams and
 * socket, calls the listener's onError, and ends the thread.
 */
package com.ellavel.yl.push.service;

import android.util.Log;

import com.ellavel.app.ShareApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class ClientPushService extends Thread {
	private Socket socket = null;
	public boolean isHeartbeat=false;

	public ClientPushService(String ip, String port) throws Exception {
		socket = new Socket(ip, Integer.parseInt(port));
		out = new DataOutputStream(socket.getOutputStream());
	}
	DataOutputStream out = null;
	DataInputStream in = null;
	public Socket getSocket() {
		return socket;
	}
	public PushListener getListener() {
		return listener;
	}

	public void setListener(PushListener listener) {
		this.listener = listener;
	}

	private PushListener listener;

	public void send(String s) throws Exception {
		byte[] request = s.getBytes(CmdDefine.enc);
		out.write(request, 0, request.length);
		out.flush();
		if(ShareApplication.debug)
		Log.i("pushserver", "sendok");
	}

	@Override
	public void run() {
		try {
			if(ShareApplication.debug)
			Log.i("pushserver","restart...");
			in= new DataInputStream(socket.getInputStream());
			while (true) {
				// Each read returns at most 1024 bytes, and each chunk read is decoded and
				// delivered as one string.
				byte[] reply = new byte[1024];
				int len = in.read(reply);
				if (len == -1) throw new java.io.EOFException("server closed");
				if(len!=-1){
				if (listener != null)
					listener.onReceive(new String(reply, 0, len,
							CmdDefine.enc));
				}

			}
		} catch (Exception e) {
			try {
				in.close();
				out.close();
				socket.close();
			} catch (Exception e2) {

			}

			e.printStackTrace();
			if (listener != null)
				listener.onError();
		}
	}
}

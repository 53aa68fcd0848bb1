/*
 * Holds one process-wide HTTP file server, a SimpleWebServer, and starts, stops or rebuilds it on
 * background threads. The background start, stop and rebuild steps each hold mServerLock, so they
 * act on nanoHttp one at a time. startService builds a server only when none exists, and
 * stopService clears the field so that a later start can build a new one.
 */
package com.syvovio.smartalbum.dlna;

import com.syvovio.smartalbum.tools.NetUtil;

import java.io.IOException;
import java.net.BindException;

public class MediaMangerServer {
	public static MediaMangerServer meServer = null;
	private AbstractNanoHttp nanoHttp;
	private Thread nanoHttpThthread;
	private final Object mServerLock = new Object();
	private String ip = null;
	public  static String SDCARD_PATH;
	private final int port = 54542;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static MediaMangerServer getInstance() {
		if (meServer == null) {
			meServer = new MediaMangerServer();
		}
		return meServer;
	}

	public void startService() {
		if (nanoHttp == null) {
			ip = NetUtil.getLocalIpAddress();
			// The server is created on the caller's thread but started on a new thread, so the
			// caller does not wait for it. A start failure such as a bind error is only printed
			// and nanoHttp stays set, so later startService calls do nothing until stopService or
			// reloadHttpServer replaces it.
			nanoHttp = new SimpleWebServer(port, false);
			if (nanoHttpThthread == null || (!nanoHttpThthread.isAlive())) {
				nanoHttpThthread = new Thread() {
					@Override
					public void run() {
						synchronized (mServerLock) {
							try {
								nanoHttp.start();
							} catch (BindException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				};
				nanoHttpThthread.start();
			}
		}
	}

	public void stopService() {
		ip = null;
		new Thread() {
			@Override
			public void run() {
				synchronized (mServerLock) {
					if (nanoHttp != null) {
						nanoHttp.stop();
						nanoHttp = null;
					}
				}
			}
		}.start();
	}

	/**
	 * Stops any current server and starts a fresh one on the same port, all inside the lock so a
	 * concurrent stop cannot interleave.
	 */
	public void reloadHttpServer() {
		new Thread() {
			@Override
			public void run() {
				synchronized (mServerLock) {
					if (nanoHttp != null) {
						nanoHttp.stop();
						nanoHttp = null;
					}
					try {
						nanoHttp = new SimpleWebServer(port, false);
						nanoHttp.start();
					} catch (BindException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Returns 0 when no server exists.
	 */
	public int getOpenConnectionsSize(){
		if (nanoHttp != null) {  
			return nanoHttp.getOpenConnectionsSize();
		}
		return 0;
	}
}

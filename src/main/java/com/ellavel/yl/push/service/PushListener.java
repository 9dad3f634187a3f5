/*
 * Callbacks from a ClientPushService reader thread: each received string, and a connection
 * failure.
 */
package com.ellavel.yl.push.service;

public interface PushListener {
	public void onReceive(String s) throws Exception;
	public void onError();
}

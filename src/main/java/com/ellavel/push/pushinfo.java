/*
 * Plain holder of three strings; unset fields stay null.
 */
package com.ellavel.push;

/**
 * A received push message, stored in table push.
 */
public class pushinfo {
	public String info;
	public String nid;
	public String pushdate;
}

/*
 * Plain GET through ClientInfo with no form parameters; blocks until read.
 */
package com.ellavel.dao;

/**
 * GET of a JSON answer.
 */
public class JsonDao {
	public static String getInfo(String url) throws Exception {
		return ClientInfo.getinfo(url, null);
	}
}

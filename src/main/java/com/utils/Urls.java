/*
 * Static server addresses; each is null until assigned, so a read before startup setup gets null.
 */
package com.utils;

/**
 * Server addresses, set from the string resources by ShareApplication.
 */
public class Urls {
	/** Scheme and host; relative picture paths are appended to it. */
	public static String main;
	public static String list_url;
	public static String draw_list;
	public static String draw_content_url;
}

/*
 * A static holder read across the app; it stays null until it is set.
 */
package com.utils;

/**
 * The product id (R.string.main_pid), set by ShareApplication.
 */
public class FinalVariable {
	public static String pid;
}

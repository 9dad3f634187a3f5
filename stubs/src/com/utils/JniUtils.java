// Stand-in for the native key library (com.utils.JniUtils), which the sources do not include:
// it gives no key.
package com.utils;

public class JniUtils {
	public static String getkey() {
		return "";
	}
}

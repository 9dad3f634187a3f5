/*
 * Keeping the URL lets a receiver tell which request a Drawable answers.
 */
package com.ellavel.entity;

import android.graphics.drawable.Drawable;

/**
 * A downloaded picture and the URL it came from, sent as Message.obj.
 */
public class DataTransport {
	public String url;
	public Drawable bit;
}

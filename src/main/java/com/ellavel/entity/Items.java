/*
 * Public fields filled directly; unset ones stay null.
 */
package com.ellavel.entity;

/**
 * A comment row: author name, content and date.
 */
public class Items {
	public String title;
	public String des;
	public String other;
}

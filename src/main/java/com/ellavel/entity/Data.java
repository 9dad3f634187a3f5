/*
 * ListFragment's handler reads list and casts obj to its row type.
 */
package com.ellavel.entity;

import java.util.List;

/**
 * One loaded page: its rows, an optional head item and the total text of a comment list.
 */
public class Data {
	public List list;
	public Object obj;
	public String date;
}

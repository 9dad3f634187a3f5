/*
 * ListFragment labels a tab with part_name and loads part_sa on tap.
 */
package com.ellavel.entity;

/**
 * A tab: its label, the type it loads and the group (part_type) it belongs to. Row of table part_list.
 */
public class part {
	public String part_name;
	public String part_sa;
	public String part_type;
}

/*
 * Serializable, so a row travels whole in an Intent extra, as AbsArticleActivity's "item" extra
 * shows.
 */
package com.ellavel.entity;

import java.io.Serializable;

/**
 * A list row. DBHelper stores its public fields as the columns of the list tables.
 */
public class Listitem implements Serializable {
	public String nid;
	public String cid;
	public String title;
	public String des;
	public String icon;
	public String other;
	public String list_type;
	public String ishead;
	public String isad;
	/** Key of the row in table readitem (column nid). */
	public String n_mark;
	public int isread;
	public int sugfrom;

	public void getMark() {
		n_mark = nid;
	}

	/** Two ad placeholders (isad "true") are equal, so a new placeholder can remove the one in a list. */
	@Override
	public boolean equals(Object o) {
		// Rows that are not ad placeholders equal only themselves, so list removal finds them by
		// reference alone.
		return o == this || "true".equals(isad) && o instanceof Listitem
				&& "true".equals(((Listitem) o).isad);
	}

	@Override
	public int hashCode() {
		// All ad placeholders hash to 1, consistent with equals.
		return "true".equals(isad) ? 1 : super.hashCode();
	}
}

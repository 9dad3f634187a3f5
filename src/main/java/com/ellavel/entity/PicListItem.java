/*
 * Filled field by field by DataSource.getXmlPicDataByNet; a missing tag leaves null.
 */
package com.ellavel.entity;

/**
 * One picture inside a picture group; icon is a path relative to Urls.main.
 */
public class PicListItem {
	public String title;
	public String des;
	public String icon;
}

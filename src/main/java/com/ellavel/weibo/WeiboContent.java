/*
 * Holds one comment as text fields: date is epoch milliseconds for display, and date_str holds raw
 * seconds that are sent back as pagetime.
 */
package com.ellavel.weibo;

/**
 * One comment under a weibo post (filled by WeiboDao.weibo_get_commentlist_m).
 */
public class WeiboContent {
	public String wid;
	public String content;
	/** milliseconds as text */
	public String date;
	public String username;
	public String head_url;
	/** raw seconds, sent back as pagetime */
	public String date_str;

	public String getUname() {
		return username;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}
}

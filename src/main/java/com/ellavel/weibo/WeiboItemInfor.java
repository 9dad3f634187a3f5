/*
 * Holds one post as plain fields with getters and setters. It is Serializable, so an instance is
 * written out whole, together with any original post nested in retweeted.
 */
package com.ellavel.weibo;

import java.io.Serializable;
import java.util.Date;

/**
 * One weibo post; a retweet carries the original post in retweeted.
 */
public class WeiboItemInfor implements Serializable {
	/**
	 * The stream version is fixed, so objects written before a field change still deserialize; the
	 * fields that match are restored.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * id is public and also has a getter and setter, and all of them reach the same field.
	 */
	public String id;
	/**
	 * The creation time is kept twice, as a Date and as a string, and each has its own setter, so
	 * nothing keeps the two in step.
	 */
	private Date created_at;
	private String created_str;
	/**
	 * cCount and rCount are held as strings, so a caller that needs numbers must parse them.
	 */
	private String cCount;
	private String rCount;
	private String profile_image_url;
	private String userID;
	private String name;
	private String source;
	private String text;
	private String bmiddle_pic;
	private String thumbnail_pic;
	private String original_pic;
	/**
	 * A retweet holds its original post here, and getzmark is true exactly when this is non-null.
	 * The original is another WeiboItemInfor, so it is serialized along with this post.
	 */
	private WeiboItemInfor retweeted;
	private String retweetedID;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public String getCreated_str() {
		return created_str;
	}

	public void setCreated_str(String created_str) {
		this.created_str = created_str;
	}

	public String getcCount() {
		return cCount;
	}

	public void setcCount(String cCount) {
		this.cCount = cCount;
	}

	public String getrCount() {
		return rCount;
	}

	public void setrCount(String rCount) {
		this.rCount = rCount;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public void setProfile_image_url(String profile_image_url) {
		this.profile_image_url = profile_image_url;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getBmiddle_pic() {
		return bmiddle_pic;
	}

	public void setBmiddle_pic(String bmiddle_pic) {
		this.bmiddle_pic = bmiddle_pic;
	}

	public String getThumbnail_pic() {
		return thumbnail_pic;
	}

	public void setThumbnail_pic(String thumbnail_pic) {
		this.thumbnail_pic = thumbnail_pic;
	}

	public String getOriginal_pic() {
		return original_pic;
	}

	public void setOriginal_pic(String original_pic) {
		this.original_pic = original_pic;
	}

	public WeiboItemInfor getRetweeted() {
		return retweeted;
	}

	public void setRetweeted(WeiboItemInfor retweeted) {
		this.retweeted = retweeted;
	}

	public void setRetweetedID(String retweetedID) {
		this.retweetedID = retweetedID;
	}

	/** true when this post is itself a retweet */
	public boolean getzmark() {
		return retweeted != null;
	}
}

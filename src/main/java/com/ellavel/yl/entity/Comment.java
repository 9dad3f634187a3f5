/*
 * Plain serializable record of one comment: who wrote it, when, its text, and its up and down vote
 * counts.
 */
package com.ellavel.yl.entity;

import java.io.Serializable;

public class Comment implements Serializable {

	private static final long serialVersionUID = -3061754288710636814L;
	public String mUid;
	public String mName;
	public String mTime;
	public String mContent;

	public Integer mUpTimes;
	public Integer mDownTimes;

}

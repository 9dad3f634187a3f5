/*
 * A plain row holder that DBHelper fills by reflection from its public String fields.
 */
package com.ellavel.weibo;

/**
 * A share account (row of table accounts); mark "true" means bound.
 */
public class WeiboUserInfor {
	public String sname;
	public String userid;
	public String username;
	public String mark;
}

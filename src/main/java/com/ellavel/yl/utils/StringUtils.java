package com.ellavel.yl.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {
	/**
	 * 获得相对时间，如：
	 * 刚刚
	 * 1分钟前
	 * 4小时前
	 * 超过24小时或时间在当前时间之后时，返回"yyyy-MM-dd HH:mm:ss"格式的日期
	 * @param eDate 要比较的时间
	 * */
	public static String timeStatus(Date eDate){
		/**
		 * eDate 表示要比较的时间
		 * */
		//默认日期
		String status = "";
		/**
		 * 当前时间
		 * */
		Date cDate = new Date();
		
		//要比较时间的long值
		long eTamp = eDate.getTime();
		//当前时间的long值
		long cTamp = cDate.getTime();
		//时间差值
		long dTamp = (cTamp-eTamp);
		
		//时间不早于当前时间
		if (dTamp <= 0) {
			// A time at or after the current moment gets the full date, never a relative label.
			status = timeConvert(eDate);
		} else {
			//差值秒数
			long dSecond = (dTamp/1000);
			//判断是否小于60秒
			if (dSecond < 60) {
				status = "刚刚";
			} else {
				//差值分钟
				long dMinute = (dSecond/60);
				//判断是否小于一小时
				if (dMinute < 60) {
					// Integer division truncates: a gap of 119 seconds gives 1 minute, shown as
					// "1分钟前".
					status = dMinute+"分钟前";
				} else {
					//差值小时数
					long dHour = (dMinute/60);
					//判断是否小于一天
					if (dHour < 24) {
						status = dHour+"小时前";
					} else {
						// Gaps of 24 hours or more fall back to the full date.
						status = timeConvert(eDate);
					}
				}
			}
		}
		return status;
	}
	
	
	/**
	 * 日期格式化成"yyyy-MM-dd HH:mm:ss"
	 * @param date
	 */
	public static String timeConvert(Date date){
		return timeConvert("yyyy-MM-dd HH:mm:ss",date);
	}
	
	/**
	 * 日期根据指定的格式进行格式化
	 * @param pattern 格式
	 * @param date
	 */
	public static String timeConvert(String pattern,Date date){
		// A new formatter is made on each call, so no instance is shared between callers.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

}

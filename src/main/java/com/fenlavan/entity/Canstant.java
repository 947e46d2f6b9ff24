/*
 * Decides by substring match whether a channel name belongs to a fixed set of filtered channels.
 */
package com.fenlavan.entity;

/**
 * 常量实体
 */
public class Canstant {
	
	
	/**
	 * 过滤屏蔽频道
	 * @param string
	 * @return
	 */
	public static boolean filterCls(String string){
		for (int i = 0; i < clsFiter.length; i++) {
			// Case-sensitive substring test; a null argument throws NullPointerException.
			if(string.contains(clsFiter[i])){
				return true;
			}
		}
		return false;
	}
	
	public static String[] clsFiter={"电影频道","高清频道","法语","阿拉伯语","俄语","西语"};

}

/*
 * Holds one cell of the day-picker grid: the year, month and day as text, and whether the day may
 * be chosen. Its getters and setters do no checks.
 */
package com.fenlavan.entity;

/**
 * 日期选择格中的一天
 */
public class DateEntity {

	// 年
	String year;
	// 月
	String month;
	// 日
	String day;
	// 是否可选
	boolean isuse;

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public boolean isIsuse() {
		return isuse;
	}

	public void setIsuse(boolean isuse) {
		this.isuse = isuse;
	}

}

/*
 * Holds a date and time split into separate int fields, plus a time zone city ID and two NTP
 * fields, each with a plain getter and setter.
 */
package com.talranex.model;

public class CWJSONSetTime {

	public int Seconds;
	public int Minute;
	public int Hours;
	public int Day;
	public int Month;
	/**
	 * Setters store whatever they get, so an impossible date such as Day 31 with Month 2 is kept
	 * as is.
	 */
	public int Year;
	public int TimeZoneCityId;
	public int NtpEnable;
	/**
	 * Like the other fields, this is an int that stays 0 until set.
	 */
	public int NtpAddress;

	public int getSeconds() {
		return Seconds;
	}

	public void setSeconds(int seconds) {
		Seconds = seconds;
	}

	public int getMinute() {
		return Minute;
	}

	public void setMinute(int minute) {
		Minute = minute;
	}

	public int getHours() {
		return Hours;
	}

	public void setHours(int hours) {
		Hours = hours;
	}

	public int getDay() {
		return Day;
	}

	public void setDay(int day) {
		Day = day;
	}

	public int getMonth() {
		return Month;
	}

	public void setMonth(int month) {
		Month = month;
	}

	public int getYear() {
		return Year;
	}

	public void setYear(int year) {
		Year = year;
	}

	public int getTimeZoneCityId() {
		return TimeZoneCityId;
	}

	public void setTimeZoneCityId(int timeZoneCityId) {
		TimeZoneCityId = timeZoneCityId;
	}

	public int getNtpEnable() {
		return NtpEnable;
	}

	public void setNtpEnable(int ntpEnable) {
		NtpEnable = ntpEnable;
	}

	public int getNtpAddress() {
		return NtpAddress;
	}

	public void setNtpAddress(int ntpAddress) {
		NtpAddress = ntpAddress;
	}

}

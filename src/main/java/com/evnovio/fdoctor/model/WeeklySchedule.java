/*
 * Holds one doctor's weekly schedule as fourteen int slots, a morning and an afternoon for each
 * day from Monday to Sunday, with a doctor id. Each slot is read and written only through its own
 * getter and setter pair. These pass the value through unchanged with no range check, so every
 * field is 0 until it is set.
 */
package com.evnovio.fdoctor.model;

public class WeeklySchedule {

	/**
	 * Identifies which doctor the fourteen slots belong to; nothing in this class checks it
	 * against the slot values.
	 */
	private int doctorid;
	
	//上班时间
	private int Monday_AM; //星期一上午
	private int Monday_PM; //星期一下午
	private int Tuesday_AM; //星期二上午
	private int Tuesday_PM; //星期二下午
	private int Wednesday_AM; //星期三上午
	private int Wednesday_PM; //星期三下午
	private int Thursday_AM;//星期四上午
	private int Thursday_PM;//星期四下午
	private int Friday_AM; //星期五上午
	private int Friday_PM; //星期五下午
	private int Saturday_AM; //星期六上午
	private int Saturday_PM; //星期六下午
	private int Sunday_AM; //星期日上午
	private int Sunday_PM; //星期日下午
	
	public int getDoctorid() {
		return doctorid;
	}
	public void setDoctorid(int doctorid) {
		this.doctorid = doctorid;
	}
	public int getMonday_AM() {
		return Monday_AM;
	}
	public void setMonday_AM(int monday_AM) {
		// The plain assignment works because the parameter name begins lowercase while the field
		// name begins uppercase. If both had the same name, this line would assign the parameter
		// to itself and leave the field untouched, and the same holds for every setter below.
		Monday_AM = monday_AM;
	}
	public int getMonday_PM() {
		return Monday_PM;
	}
	public void setMonday_PM(int monday_PM) {
		Monday_PM = monday_PM;
	}
	public int getTuesday_AM() {
		return Tuesday_AM;
	}
	public void setTuesday_AM(int tuesday_AM) {
		Tuesday_AM = tuesday_AM;
	}
	public int getTuesday_PM() {
		return Tuesday_PM;
	}
	public void setTuesday_PM(int tuesday_PM) {
		Tuesday_PM = tuesday_PM;
	}
	public int getWednesday_AM() {
		return Wednesday_AM;
	}
	public void setWednesday_AM(int wednesday_AM) {
		Wednesday_AM = wednesday_AM;
	}
	public int getWednesday_PM() {
		return Wednesday_PM;
	}
	public void setWednesday_PM(int wednesday_PM) {
		Wednesday_PM = wednesday_PM;
	}
	public int getThursday_AM() {
		return Thursday_AM;
	}
	public void setThursday_AM(int thursday_AM) {
		Thursday_AM = thursday_AM;
	}
	public int getThursday_PM() {
		return Thursday_PM;
	}
	public void setThursday_PM(int thursday_PM) {
		Thursday_PM = thursday_PM;
	}
	public int getFriday_AM() {
		return Friday_AM;
	}
	public void setFriday_AM(int friday_AM) {
		Friday_AM = friday_AM;
	}
	public int getFriday_PM() {
		return Friday_PM;
	}
	public void setFriday_PM(int friday_PM) {
		Friday_PM = friday_PM;
	}
	public int getSaturday_AM() {
		return Saturday_AM;
	}
	public void setSaturday_AM(int saturday_AM) {
		Saturday_AM = saturday_AM;
	}
	public int getSaturday_PM() {
		return Saturday_PM;
	}
	public void setSaturday_PM(int saturday_PM) {
		Saturday_PM = saturday_PM;
	}
	public int getSunday_AM() {
		return Sunday_AM;
	}
	public void setSunday_AM(int sunday_AM) {
		Sunday_AM = sunday_AM;
	}
	public int getSunday_PM() {
		return Sunday_PM;
	}
	public void setSunday_PM(int sunday_PM) {
		Sunday_PM = sunday_PM;
	}
}

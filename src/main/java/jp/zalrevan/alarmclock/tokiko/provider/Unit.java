/*
 * Holds one alarm unit's values, using boxed fields so each may be null when unset.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

public class Unit {
	public Long id;
	public Long groupId;

	public Long time;
	public Long skipTime;

	public Integer hour;
	public Integer minute;
	public Boolean vibration;

	public String name;
	public String soundPath;
	public String soundTitle;
	public Boolean fadein;
	public Integer volume;
	public Boolean skip;

}

/*
 * Holds one saved sound entry; a marker string requests random playback among them.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

public class MyList {
	public static final String MYLIST_RANDOM_PLAY = "MYLIST_RANDOM_PLAY";

	public Long id;
	public String title;
	public String album;
	public String artist;
	public String uri;
}

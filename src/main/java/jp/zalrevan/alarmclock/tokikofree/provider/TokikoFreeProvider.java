/*
 * Gives the inherited provider the free edition's authority, set once when the class is loaded.
 */
package jp.zalrevan.alarmclock.tokikofree.provider;

import jp.zalrevan.alarmclock.tokiko.provider.TokikoProvider;

@SuppressWarnings("javadoc")
public class TokikoFreeProvider extends TokikoProvider {
    static {
         AUTHORITY = "jp.zalrevan.alarmclock.tokikofree.provider";
    }
}

/*
 * Reports whether a file or directory exists at the given path.
 */
package jp.zalrevan.alarmclock.tokiko.device;

import java.io.File;

public class FileUtil {
	public static boolean existFile(String path) {
		File target = new File(path);
		return target.exists();
	}
}

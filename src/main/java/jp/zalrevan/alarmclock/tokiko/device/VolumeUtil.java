package jp.zalrevan.alarmclock.tokiko.device;

public class VolumeUtil {
	
	/**
	 * デバイスごとの音量差異を埋めて適正な音量を算出します。
	 * @param volume 音量
	 * @param deviceMax デバイスの最大音量
	 * @return convVolume 補正後の音量
	 */
	public static int convFixedVolume(int volume, int deviceMax) {
		// Example: volume 4 and deviceMax 6 give (int)(6 × 0.5) = 3. A deviceMax of 7 at or above
		// the volume gives the volume. A volume above deviceMax gives deviceMax.
		int convVolume;
		/* デバイスの最大音量未満ならそのまま使う */
		if(deviceMax >= volume) {
			convVolume = (deviceMax == 7) ? volume : 
				(int)(deviceMax * (volume / 8f));
		}
		else {
			convVolume = deviceMax;
		}
		return convVolume;
	}
}

package jp.zalrevan.alarmclock.tokiko.device;

public class VolumeUtil {
	
	/**
	 * デバイスごとの音量差異を埋めて適正な音量を算出します。
	 * @param deviceMax デバイスの最大音量
	 * @param volume 音量
	 * @return convVolume 補正後の音量
	 */
	public static int convFixedVolume(int deviceMax, int volume) {
		// Example: deviceMax 4 and volume 6 give (int)(6 × 0.5) = 3. Volume 7 at or above
		// deviceMax gives deviceMax. Below deviceMax the volume is returned as is.
		int convVolume;
		/* デバイスの最大音量未満ならそのまま使う */
		if(volume >= deviceMax) {
			convVolume = (volume == 7) ? deviceMax : 
				(int)(volume * (deviceMax / 8f));
		}
		else {
			convVolume = volume;
		}
		return convVolume;
	}
}

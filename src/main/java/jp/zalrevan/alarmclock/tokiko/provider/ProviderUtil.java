package jp.zalrevan.alarmclock.tokiko.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import jp.zalrevan.alarmclock.tokiko.worker.Alarms;

public class ProviderUtil {
	/**
	 * Unitの再設定を行う
	 * @param context
	 * @param group
	 */
	public static void enableUnitData(Context context, Group group) {
		/* 0x80は単発設定のビット */
		if ((group.week & 0x80) == 0) {
			// Repeating groups only clear unit timeouts; unitEnabled keeps its previous value.
			setUnitTimeoutZero(context, group);
			return;
		}
		//各Unitの変更内容をDBに反映
		//また、Unit有効FLGを再設定する。
		int unitEnabledInt = 0;
		// Only the in-memory group gets the new mask; it is not saved here. Example: three units
		// give 0b111 = 7, and a disabled group gives 0.
		if (group.enabled) {
			Cursor unitCursor = TokikoDBAccessor.queryUnit(context, group.id);
			try {
				int i = -1;
				// A group without units keeps the mask 0.
				while (unitCursor.moveToNext()) {
					// Bit i stands for the unit at cursor position i.
					unitEnabledInt += 1 << ++i;
					Unit unit = TokikoDBAccessor.getUnit(unitCursor);
					unit.time = Alarms.calculateAlarm(unit.hour, unit.minute, group.week).getTimeInMillis();
					TokikoDBAccessor.updateUnit(context, unit);
				}
			} catch (Exception e) {
			} finally {
				if (unitCursor != null) {
					unitCursor.close();
				}
			}
		}

		group.unitEnabled = unitEnabledInt;
	}

	/**
	 * 有効可能な繰り返さない単発セットをtimeoutSetZeroへ
	 * @param context
	 * @param group
	 */
	private static void setUnitTimeoutZero(Context context, Group group) {
		if (group.enabled) {
			TokikoDBAccessor.updateUnitTimeoutClear(context, group.id);
		}
	}

	/**
	 * Unitの有効フラグをさげて、再度Unitの有効/無効を確認することなくSaveする。
	 * @param context
	 * @param unitId
	 */
	public static void disableUnitBitSave(Context context, long unitId) {
		// Returns without saving when the unit, its group or the one-time bit is missing. Otherwise
		// the group is saved even if the unit is not found in the cursor.
		Unit unit = TokikoDBAccessor.getUnit(context, unitId);
		if(unit == null) {
			return;
		}
		Group group = TokikoDBAccessor.getGroup(context, unit.groupId);
		if(group == null) {
			return;
		}

		/* 0x80は単発設定のビット */
		if ((group.week & 0x80) == 0) {
			return;
		}

		// Bit positions follow the same queryUnit order as enableUnitData. For example, the unit
		// in the third row clears bit 2, turning 7 into 3.
		Cursor c = TokikoDBAccessor.queryUnit(context, unit.groupId);
		try {

			/* 該当ユニットまでポジションを合わせる */
			c.moveToFirst();
			int unitIdx = 0;
			int idxId = c.getColumnIndex(BaseColumns._ID);

			/* 後続に処理していない行がある場合のみループする */
			do {
				if(c.getLong(idxId) == unitId) {
					/* unitIdxにあるIDのユニットを無効化する */
					group.unitEnabled = group.unitEnabled & ~(1 << (unitIdx));
					break;
				}
				unitIdx++;
			} while(c.moveToNext());
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		//Groupの変更内容をDBに反映
		TokikoDBAccessor.updateGroup(context, group);
	}


}

package com.lansavex.lefu.mobile.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面图标角标：设置或清除启动图标上的未读数
 *
 * The count goes out as the BADGE_COUNT_UPDATE broadcast that launchers with badge support
 * listen for; launchers without it ignore the broadcast.
 */
public final class ShortcutBadger {

	private static final Badger BADGER = new Badger() {
		@Override
		public void executeBadge(Context context, ComponentName componentName, int badgeCount)
				throws ShortcutBadgeException {
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", badgeCount);
			intent.putExtra("badge_count_package_name", componentName.getPackageName());
			intent.putExtra("badge_count_class_name", componentName.getClassName());
			context.sendBroadcast(intent);
		}

		@Override
		public List<String> getSupportLaunchers() {
			return new ArrayList<String>();
		}
	};

	private ShortcutBadger() {
	}

	/**
	 * 设置角标数，成功返回true
	 */
	public static boolean applyCount(Context context, int badgeCount) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch == null || launch.getComponent() == null) {
			return false;
		}
		try {
			BADGER.executeBadge(context, launch.getComponent(), badgeCount);
			return true;
		} catch (ShortcutBadgeException e) {
			return false;
		}
	}

	/**
	 * 清除角标
	 */
	public static boolean removeCount(Context context) {
		return applyCount(context, 0);
	}
}

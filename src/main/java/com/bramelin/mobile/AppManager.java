package com.bramelin.mobile;

import android.app.Activity;

import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity管理：退出登录时关闭所有界面，提额流程结束时关闭提额相关界面
 */
public class AppManager {

	private static AppManager instance;

	/** 所有登记的界面 */
	private final List<Activity> activities = new ArrayList<Activity>();

	/** 提额（T0）流程的界面 */
	private final List<Activity> t0Activities = new ArrayList<Activity>();

	protected AppManager() {
	}

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void putActivity(Activity activity) {
		purge(activities);
		activities.add(activity);
	}

	/** 登记提额流程的界面 */
	public void putAct(Activity activity) {
		purge(t0Activities);
		t0Activities.add(activity);
	}

	private void purge(List<Activity> list) {
		Iterator<Activity> it = list.iterator();
		while (it.hasNext()) {
			Activity a = it.next();
			if (a.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && a.isDestroyed())) {
				it.remove();
			}
		}
	}

	/** 关闭提额流程的界面 */
	public void closeT0() {
		finish(t0Activities);
	}

	/** 关闭所有登记的界面 */
	public void exit() {
		finish(t0Activities);
		finish(activities);
	}

	private void finish(List<Activity> list) {
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		list.clear();
	}
}

package com.lansavex.lefu.verify.frame;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.lansavex.lefu.verify.annotation.Verify;
import com.lansavex.lefu.verify.util.ErrorState;
import com.lansavex.lefu.verify.util.Type;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 输入校验：register读取对象中带@Verify的TextView字段
 *
 * Each text change re-checks every field and tells OnAllowSubmitListener whether all pass;
 * verify() checks them in declaration order and reports the first failure, with its ErrorState
 * code, to OnErrorListener.
 */
public class VerifyFrame {

	public interface OnAllowSubmitListener {
		public void onAllowSubmit(boolean allow);
	}

	public interface OnErrorListener {
		public void onError(View source, int errId);
	}

	private Map<TextView, Verify> mFields = new LinkedHashMap<TextView, Verify>();
	private OnAllowSubmitListener mOnAllowSubmitListener;
	private OnErrorListener mOnErrorListener;

	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mOnAllowSubmitListener != null) {
				boolean allow = true;
				for (Map.Entry<TextView, Verify> e : mFields.entrySet()) {
					allow &= check(e.getKey(), e.getValue()) == ErrorState.SUCCESS;
				}
				mOnAllowSubmitListener.onAllowSubmit(allow);
			}
		}
	};

	/**
	 * 注册对象中带@Verify的TextView字段（字段须已赋值）
	 */
	public void register(Object target) {
		for (Field field : target.getClass().getDeclaredFields()) {
			Verify verify = field.getAnnotation(Verify.class);
			if (verify == null || !TextView.class.isAssignableFrom(field.getType())) {
				continue;
			}
			try {
				field.setAccessible(true);
				TextView view = (TextView) field.get(target);
				if (view != null) {
					mFields.put(view, verify);
					view.addTextChangedListener(mWatcher);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * 校验全部字段，全部通过返回true
	 */
	public boolean verify() {
		for (Map.Entry<TextView, Verify> e : mFields.entrySet()) {
			int state = check(e.getKey(), e.getValue());
			if (state != ErrorState.SUCCESS) {
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(e.getKey(), state);
				}
				return false;
			}
		}
		return true;
	}

	private int check(TextView view, Verify rule) {
		String text = view.getText().toString().trim();
		if (text.length() == 0) {
			return rule.nullable() ? ErrorState.SUCCESS : ErrorState.NOT_NULL_ERROR;
		}
		if (rule.length() >= 0 && text.length() != rule.length()) {
			return ErrorState.LENGTH_ERROR;
		}
		if (rule.type() == Type.ID_CARD && !text.matches("\\d{15}|\\d{17}[0-9Xx]")) {
			return ErrorState.TYPE_ERROR;
		}
		if (rule.type() == Type.PASSWORD
				&& !(text.matches("[0-9A-Za-z]{8,16}") && text.matches(".*\\d.*") && text.matches(".*[A-Za-z].*"))) {
			return ErrorState.TYPE_ERROR;
		}
		if (rule.regExp().length() > 0 && !text.matches(rule.regExp())) {
			return ErrorState.REG_EXP_ERROR;
		}
		return ErrorState.SUCCESS;
	}

	public void setOnAllowSubmitListener(OnAllowSubmitListener listener) {
		mOnAllowSubmitListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	/**
	 * 解除监听，释放字段
	 */
	public void destroy() {
		for (TextView view : mFields.keySet()) {
			view.removeTextChangedListener(mWatcher);
		}
		mFields.clear();
		mOnAllowSubmitListener = null;
		mOnErrorListener = null;
	}
}

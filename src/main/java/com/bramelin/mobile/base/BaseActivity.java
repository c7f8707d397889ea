package com.bramelin.mobile.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bramelin.mobile.R;

/**
 * Base of the screens that bind their views with Butter Knife. onCreate sets layoutResId(),
 * binds the views, hooks the header's back button to onClick and then calls initViews();
 * onDestroy calls destroy() and releases the bindings.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    private Unbinder mUnbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId());
        mUnbinder = ButterKnife.bind(this);
        // 标题栏返回键
        View back = findViewById(R.id.tv_header_left_btn);
        if (back != null) {
            back.setOnClickListener(this);
        }
        initViews();
    }

    /**
     * 布局文件
     */
    public abstract int layoutResId();

    /**
     * 初始化视图，在绑定之后调用
     */
    public abstract void initViews();

    /**
     * 释放资源，在onDestroy中调用
     */
    public abstract void destroy();

    /**
     * 标题栏文字
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        if (title != null) {
            title.setText(titleId);
        }
    }

    /**
     * Subclasses call this first; the header's back button closes the screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_header_left_btn || v.getId() == R.id.iv_header_left_btn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        destroy();
        mUnbinder.unbind();
        super.onDestroy();
    }
}

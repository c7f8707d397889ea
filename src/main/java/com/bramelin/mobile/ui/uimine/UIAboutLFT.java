package com.bramelin.mobile.ui.uimine;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity;

/**
 * 关于我们：应用名称与版本号。
 */
public class UIAboutLFT extends BaseActivity {

    @Override
    public int layoutResId() {
        return R.layout.about_lft;
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.tv_header_title)).setText("关于我们");
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            A.e("about version err" + e);
        }
        ((TextView) findViewById(R.id.tv_about_version)).setText("版本号：" + version);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}

/*
 * Screen that fills three text views from the first three entries of the user power list passed
 * under "rights_bean". Each amount is formatted into the matching string resource. The header's
 * left button closes the screen.
 */
package com.lansavex.bramelin.mobile.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.okhttp.responseBean.MyRightsBean;

import java.util.List;

public class UIGrowStrategy extends Activity implements View.OnClickListener {
  /**
   * strings, ids and mTvLabel are parallel arrays: index i pairs a format string, a view id and
   * the view filled from list entry i.
   */
  private int[] strings = {R.string.grow_power_content1, R.string.grow_power_content2, R.string.grow_power_content3};
  private int[] ids = {R.id.tv_grow_power_content1, R.id.tv_grow_power_content2, R.id.tv_grow_power_content3};
  private TextView[] mTvLabel = new TextView[3];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.me_activity_grow_strategy);
    initViews();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_header_left_btn:
        finish();
        break;
    }
  }

  private void initViews() {
    MyRightsBean bean = (MyRightsBean) getIntent().getSerializableExtra("rights_bean");
    ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.rights_grow);
    findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
    findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);
    // The list must hold at least three entries, since entries 0 to 2 are read by index.
    List<MyRightsBean.MyRights> userPowerList = bean.getUserPowerList();

    for (int i = 0; i < mTvLabel.length; i++) {
      mTvLabel[i] = (TextView) findViewById(ids[i]);
      MyRightsBean.MyRights myRights = userPowerList.get(i);
      // the third entry carries two comma-separated amounts
      if (i == 2) {
        // For an amount of "100,200", s[0] is "100" and s[1] is "200", and they fill the two
        // format arguments of the third string.
        String[] s = myRights.getAmount().split(",");
        mTvLabel[i].setText(getString(strings[i], s[0], s[1]));
      } else {
        mTvLabel[i].setText(getString(strings[i], myRights.getAmount()));
      }
    }
  }
}

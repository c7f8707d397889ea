/*
 * Shows the signed-in user's membership tier and the rights attached to each tier. Each time the
 * screen resumes it requests the user's rights from the server. The response callback builds a
 * label and content text for each tier, picks the highest open tier and sets the action text under
 * it. It then refills the list shown by the pager and marks the progress bar up to that tier.
 * Tapping a tier header or swiping the pager moves the page and the triangle marker under the
 * headers together.
 */
package com.lansavex.bramelin.mobile.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.adptr.login.AdptTypePager;
import com.lansavex.bramelin.mobile.model.CustomerAppModel;
import com.lansavex.bramelin.mobile.ui.UIRziShuaNoLimit;
import com.lansavex.bramelin.mobile.ui.login.UIPerfectInformation;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;
import com.lansavex.bramelin.okhttp.responseBean.MyRightsBean;

import java.util.ArrayList;
import java.util.List;

public class UIMyRights extends FragmentActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Sends the rights request. It is created in onCreate, so onResume can rely on it being set.
     */
    private CustomerAppModel mModel;
    private PagerAdapter mAdapter;
    private ViewPager mVpPager;
    /**
     * The progress bar has three nodes and four line segments, so the two arrays differ in length.
     */
    private ImageView[] mIvTriangle = new ImageView[3];
    private ImageView[] mIvLine = new ImageView[4];
    private ImageView[] mIvState = new ImageView[3];
    private TextView[] mTvLabel = new TextView[3];
    private TextView mTvDesc;
    private TextView mTvAuth;
    private TextView mTvCustName;
    private TextView mTvCustType;
    /**
     * Holds the last successful response and is passed on to the growth strategy screen; it stays
     * null until a response with an object arrives.
     */
    private MyRightsBean myRightsBean;
    private List<MyRightsBean.MyRights> mDataList = new ArrayList<>();
    /**
     * Row i holds the title and content string resources for the tier at list position i; the
     * content resource takes the amount as format arguments.
     */
    private int[][] ids = {
            {R.string.rights_registe, R.string.rights_registe_content},
            {R.string.rights_normal, R.string.rights_normal_content},
            {R.string.rights_height, R.string.rights_height_content}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_my_rights);
        mModel = new CustomerAppModel(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request runs on every resume, not just once, so the screen reflects changes made on
        // screens opened from here.
        mModel.myRights(AppContext.getUserName(), mGetMyRights);
    }

    private void initViews() {
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
        findViewById(R.id.tv_grow_strategy).setOnClickListener(this);

        findViewById(R.id.rl_pro1_container).setOnClickListener(this);
        findViewById(R.id.rl_pro2_container).setOnClickListener(this);
        findViewById(R.id.rl_pro3_container).setOnClickListener(this);

        mIvTriangle[0] = (ImageView) findViewById(R.id.iv_triangle1);
        mIvTriangle[1] = (ImageView) findViewById(R.id.iv_triangle2);
        mIvTriangle[2] = (ImageView) findViewById(R.id.iv_triangle3);

        mIvLine[0] = (ImageView) findViewById(R.id.iv_pro_state_line1);
        mIvLine[1] = (ImageView) findViewById(R.id.iv_pro_state_line2);
        mIvLine[2] = (ImageView) findViewById(R.id.iv_pro_state_line3);
        mIvLine[3] = (ImageView) findViewById(R.id.iv_pro_state_line4);

        mIvState[0] = (ImageView) findViewById(R.id.iv_pro_state1);
        mIvState[1] = (ImageView) findViewById(R.id.iv_pro_state2);
        mIvState[2] = (ImageView) findViewById(R.id.iv_pro_state3);

        mTvLabel[0] = (TextView) findViewById(R.id.tv_level_label1);
        mTvLabel[1] = (TextView) findViewById(R.id.tv_level_label2);
        mTvLabel[2] = (TextView) findViewById(R.id.tv_level_label3);

        mTvDesc = (TextView) findViewById(R.id.tv_type_desc);
        mTvAuth = (TextView) findViewById(R.id.tv_credit_auth);

        mTvCustName = (TextView) findViewById(R.id.tv_custom_name);
        mTvCustType = (TextView) findViewById(R.id.tv_custom_type);

        // The adapter is given mDataList, which starts empty; the response callback later refills
        // this same list in place.
        mAdapter = new AdptTypePager(getSupportFragmentManager(), this, mDataList);
        mVpPager = (ViewPager) findViewById(R.id.vp_type_page);
        // The listener is registered before the adapter is set, so page selections from either
        // swipes or setCurrentItem move the triangle marker.
        mVpPager.setOnPageChangeListener(this);
        mVpPager.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;
            case R.id.tv_grow_strategy:
                Intent intent = new Intent(this, UIGrowStrategy.class);
                // Before any response has arrived this extra is null.
                intent.putExtra("rights_bean", myRightsBean);
                startActivity(intent);
                break;
            // Each tier header selects the pager page with the same index; onPageSelected then
            // moves the marker.
            case R.id.rl_pro1_container:
                mVpPager.setCurrentItem(0);
                break;
            case R.id.rl_pro3_container:
                mVpPager.setCurrentItem(2);
                break;
            case R.id.rl_pro2_container:
                mVpPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        // Exactly one triangle is visible, the one whose index matches the selected page; the
        // others are set to GONE so they take no space.
        for(int i = 0; i < mIvTriangle.length; i++){
            if(index == i) mIvTriangle[i].setVisibility(View.VISIBLE);
            else mIvTriangle[i].setVisibility(View.GONE);
        }
    }

    /**
     * @param state 0代表注册用户，1代表普通用户，2代表高级用户
     */
    private void initState(int state){
        // Level 0 only selects the first page and marks no progress. Level 2 marks all three nodes
        // and all four lines. Any other value changes nothing.
        switch (state) {
            case 0:
                mVpPager.setCurrentItem(0);
                mTvCustType.setText(R.string.rights_registe);
                break;

            case 1:
                setState(0,1);
                setLine(0,1);
                mVpPager.setCurrentItem(1);
                mTvCustType.setText(R.string.rights_normal);
                break;

            case 2:
                setState(0,1,2);
                setLine(0,1,2,3);
                mVpPager.setCurrentItem(2);
                mTvCustType.setText(R.string.rights_height);
                break;

            default:
                break;
        }
    }

    /**
     * Only the number of arguments matters: with n arguments, nodes 0 to n-1 are marked as
     * reached, whatever the values are. For example, setState(0,1) marks the first two nodes.
     */
    private void setState(int... id){
        for(int i = 0; i < id.length; i++){
            mTvLabel[i].setTextColor(getResources().getColor(R.color.white));
            mIvState[i].setBackgroundResource(R.drawable.icon_progress_arrive);
        }
    }

    /**
     * Like setState, this marks line segments 0 to n-1, where n is the number of arguments; the
     * values themselves are not read.
     */
    private void setLine(int... id){
        for(int i = 0; i < id.length; i++){
            mIvLine[i].setBackgroundResource(R.drawable.line_arrive);
        }
    }

    private GenericsCallback2<JSONEntity<MyRightsBean>> mGetMyRights = new GenericsCallback2<JSONEntity<MyRightsBean>>() {

        @Override
        public void onResponse(JSONEntity<MyRightsBean> response, int id) {
            // If the response or its object is null, nothing is updated and the screen keeps its
            // previous state.
            if (response != null) {
                myRightsBean = response.getObject();
                if (myRightsBean != null) {
                    List<MyRightsBean.MyRights> userPowerList = myRightsBean.getUserPowerList();
                    int current = 0;
                    mTvCustName.setText(myRightsBean.getUserName());
                    // List position i is matched to row i of ids. For each tier, the loop sets the
                    // label, tracks the highlight and may set the action text. Because the loop
                    // runs in order, a later tier whose branch matches overwrites the text and
                    // listener set by an earlier one.
                    for (int i = 0; i < userPowerList.size(); i++) {
                        final MyRightsBean.MyRights myRights = userPowerList.get(i);
                        myRights.setLabel(getString(ids[i][0]));
                        String editionStatus = myRights.getEditionStatus();
                        String edition = myRights.getEdition();
                        // 高亮部分
                        if("ALREADY_OPEN".equals(editionStatus)) {
                            // current ends as the last open index. For example, statuses
                            // [ALREADY_OPEN, ALREADY_OPEN, IS_CHECK] give current = 1.
                            current = i;
                        }
                        if("REGISTER".equals(edition) && "ALREADY_OPEN".equals(editionStatus)) {
                            mTvAuth.setText(R.string.rights_credit_auth2);
                            mTvDesc.setText(R.string.rights_auth2);
                            mTvAuth.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(UIMyRights.this, UIPerfectInformation.class));
                                    // Unlike the other actions, this one closes the rights screen
                                    // after opening the profile completion screen.
                                    finish();
                                }
                            });
                        } else if("BASE".equals(edition) && "ALREADY_OPEN".equals(editionStatus)) {
                            mTvAuth.setText(R.string.rights_credit_auth1);
                            mTvDesc.setText(R.string.rights_auth1);
                            mTvAuth.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(UIMyRights.this, UIRziShuaNoLimit.class));
                                }
                            });
                        } else if("SENIOR".equals(edition) && "ALREADY_OPEN".equals(editionStatus)) {
                            mTvAuth.setVisibility(View.GONE);
                            mTvDesc.setVisibility(View.GONE);
                        } else if("BASE".equals(edition) && "IS_CHECK".equals(editionStatus)) {
                            mTvAuth.setText(R.string.rights_credit_auth3);
                            mTvDesc.setText(R.string.rights_auth3);
                            mTvAuth.setTextColor(getResources().getColor(R.color.red_text1));
                            // While the tier is under review, the listener is removed so that
                            // tapping the text does nothing. The text is also turned red.
                            mTvAuth.setOnClickListener(null);
                        } else if("NO_PASS".equals(editionStatus)){
                            mTvDesc.setText(getString(R.string.rights_credit_auth4, myRights.getSaleName()));
                            mTvAuth.setText(getString(R.string.rights_auth4));
                            mTvAuth.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // the user still has to place the call.
                                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + myRights.getSaleMobile())));
                                }
                            });
                        }

                        // The third tier's amount must be a comma-separated pair, such as "a,b".
                        // Its two parts fill the two format arguments of that tier's content
                        // string. The other tiers pass the whole amount as one argument.
                        if (i == 2) {
                            String[] s = myRights.getAmount().split(",");
                            myRights.setContent(getString(ids[i][1], s[0], s[1]));
                        } else {
                            myRights.setContent(getString(ids[i][1], myRights.getAmount()));
                        }
                    }

                    // The list the adapter was given is cleared and refilled rather than replaced.
                    // notifyDataSetChanged then makes the pager rebuild its pages from the new
                    // data.
                    mDataList.clear();
                    mDataList.addAll(userPowerList);
                    mAdapter.notifyDataSetChanged();

                    // This runs after the adapter refresh, so setCurrentItem targets pages that
                    // already exist.
                    initState(current);
                }
            }
        }

    };

}

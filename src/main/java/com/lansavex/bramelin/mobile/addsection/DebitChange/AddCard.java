/*
 * Shows one bound card's details for editing. The card is picked by the index in the "wich" extra,
 * taken from the card list that MyDebitCard stores in AppContext.mTraceMyDebitCardRes. onCreate
 * builds the model, looks up the views, fills them from that card and then wires the clicks.
 * Tapping the province arrow sends at most one province request at a time and opens a bottom
 * dialog of names; tapped names are appended to the dialog's text, and its confirm view copies
 * that text into the province-city field. The click handler and the request observer share the
 * canBeClik and cursor fields.
 */
package com.lansavex.bramelin.mobile.addsection.DebitChange;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.lansavex.lefu.mobile.parentActivity.ParentActivity;

import java.util.ArrayList;
import java.util.List;

public class AddCard extends ParentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    //数据请求
    private MobileExtraserverModel mMesModel;
    /**
     * Names shown in the province dialog; onItemClick reads this list by the same positions the
     * adapter shows.
     */
    private List<String> data;
    //我的银行卡信息
    private TextView m_open_nm;
    private TextView m_open_id;
    private TextView m_open_typ;
    private TextView m_open_bin;
    private TextView m_open_hank;
    private TextView m_cle_bk;
    private TextView m_pt_nin;
    private EditText m_put_no;
    private EditText m_bk_nmss;
    //提交按钮
    private Button m_change_cmit;
    private ImageView m_id_bc_rack;
    private ImageView m_id_pro_rack;//点击选择开户省市
    private ImageView m_id_nin_rack;
    //省市选择dialog
    private AlertDialog dialog;
    private ArrayAdapter<String> m_DlogAdapter;
    private TextView m_proCtyTxt;
    private TextView m_dilg_confirm;
    /**
     * Zero-based index into the shared card list, parsed from the "wich" extra; SelecChangeType
     * sends "0" or "1".
     */
    private int mSelctWitch;
    //标志位(控制是否请求省份)
    private volatile boolean canBeClik=true;
    //省份请求成功次数(最多为2)
    private int cursor=0;
    private String txt_ProCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_add_card_info);


        // The model must exist before initEvents, since a tap on the province arrow calls
        // reqProvice through it.
        mMesModel = new MobileExtraserverModel(this);
        iniView();
        initData();
        initEvents();
    }

    private void iniView() {
        m_open_nm = (TextView) findViewById(R.id.open_nm);
        m_open_id = (TextView) findViewById(R.id.open_id);
        m_open_typ = (TextView) findViewById(R.id.open_typ);
        m_open_bin = (TextView) findViewById(R.id.open_bin);
        m_pt_nin = (TextView) findViewById(R.id.pt_nin);
        m_open_hank = (TextView) findViewById(R.id.open_hank);
        m_cle_bk = (TextView) findViewById(R.id.cle_bk);
        m_put_no = (EditText) findViewById(R.id.put_no);
        m_bk_nmss = (EditText) findViewById(R.id.bk_nmss);
        m_change_cmit = (Button) findViewById(R.id.change_cmit);
        m_id_bc_rack = (ImageView) findViewById(R.id.id_bc_rack);
        m_id_pro_rack = (ImageView) findViewById(R.id.id_pro_rack);
        m_id_nin_rack = (ImageView) findViewById(R.id.id_nin_rack);
    }

    private void initData() {
        Intent  mintent=getIntent();
        // Integer.valueOf throws NumberFormatException if the extra is missing or not a number, so
        // callers must put a decimal string.
        mSelctWitch=Integer.valueOf(mintent.getStringExtra("wich"));
       Toast.makeText(this,"选的几号呢"+mSelctWitch,Toast.LENGTH_LONG).show();
        // Relies on MyDebitCard having stored the response first; an index past the list size
        // throws IndexOutOfBoundsException.
        ArrayList<DebCars> listCards=AppContext.mTraceMyDebitCardRes.data;
        m_open_nm.setText(listCards.get(mSelctWitch).bankName);
        m_open_id.setText(listCards.get(mSelctWitch).idCardNo);//身份证号码
        // An accountType of "OPEN" shows the corporate-account label and any other value shows the
        // personal one; a null accountType throws here.
        if(listCards.get(mSelctWitch).accountType.equals("OPEN")){
            m_open_typ.setText("对公账户");
        }else {
            m_open_typ.setText("对私账户");
        }
        // Province and city are joined with no separator, so "A" and "B" show as "AB".
        m_open_bin.setText(listCards.get(mSelctWitch).province+listCards.get(mSelctWitch).city);
        m_pt_nin.setText(listCards.get(mSelctWitch).subbranch);
        m_open_hank.setText(listCards.get(mSelctWitch).subbranchCode);
        m_put_no.setText(listCards.get(mSelctWitch).cardNo);
        m_bk_nmss.setText(listCards.get(mSelctWitch).bankName);
        m_cle_bk.setText(listCards.get(mSelctWitch).clearingBankCode);


    }

    private void initEvents() {
        m_change_cmit.setOnClickListener(this);
        m_id_bc_rack.setOnClickListener(this);
        m_id_pro_rack.setOnClickListener(this);
        m_id_nin_rack.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_pro_rack:
                data = new ArrayList<String>();
                data.add("北京");
                data.add("陕西");
                data.add("黑龙江");
                data.add("广州");
                data.add("北京");
                data.add("陕西");
                data.add("黑龙江");
                data.add("广州");
                // The flag blocks a second request while one is in flight; proReq sets it back to
                // true on success or error. The dialog opens whether or not a request was sent.
                if (canBeClik) {
                    reqProvice();
                    canBeClik = false;
                }
                bomArea(data);
                break;
            // Confirm view inside the dialog; bomArea registers this activity as its listener.
            case R.id.id_oktx:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    // Clearing the field drops the dialog; m_proCtyTxt still refers to the
                    // dialog's text view, so the next line can still read the chosen text.
                    dialog = null;
                }
                m_open_bin.setText(m_proCtyTxt.getText());
                break;
        }
    }
    private void bomArea(List<String> lis) {
        // Builds a fresh dialog on every call and replaces the dialog field.
        dialog = new AlertDialog.Builder(this).create();
        // show comes before setContentView because AlertDialog installs its own layout when first
        // shown, which would replace any content set earlier.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.me_cardprocty_chage);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Stretches the dialog to the full display width; with bottom gravity it sits as a sheet
        // along the bottom edge.
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(lp);
        ListView liView = (ListView) window.findViewById(R.id.cty_pros);
        m_proCtyTxt = (TextView) window.findViewById(R.id.id_seTx);
        m_dilg_confirm = (TextView) window.findViewById(R.id.id_oktx);
        m_dilg_confirm.setOnClickListener(this);
        // The adapter wraps the same list instance that onItemClick indexes.
        m_DlogAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, lis);
        liView.setAdapter(m_DlogAdapter);
        liView.setOnItemClickListener(this);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.changestyle);

    }

    /**
     * Observer for the province request; it resets canBeClik on both outcomes so another tap can
     * send a new request.
     */
    SimpleObserver<ProviceRes> proReq = new SimpleObserver<ProviceRes>() {
        @Override
        public void onError(Throwable e) {
            canBeClik = true;
            // An error resets the success count to zero.
            cursor = 0;
            super.onError(e);
        }

        @Override
        public void onNext(ProviceRes proviceRes) {
            canBeClik = true;
            Toast.makeText(AddCard.this,"省份请求下来了"+mSelctWitch,Toast.LENGTH_LONG).show();
            // cursor counts successes and stops at 2: 0 becomes 1, 1 becomes 2, and later
            // successes leave it at 2.
            if (cursor < 2) {
                cursor++;
            }
            super.onNext(proviceRes);
        }
    };

    public void reqProvice() {
        mMesModel.reqProvince(proReq);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Appends rather than replaces, so tapping "北京" then "陕西" gives "北京陕西"; the confirm view
        // copies that combined text.
        m_proCtyTxt.append(data.get(position));
    }
}

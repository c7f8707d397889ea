package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.login.UIPerfectInformation;
import com.bramelin.mobile.widget.DoubleSpinner;

import stubs.server.Store;

/**
 * Complete the merchant information: a visitor is sent from the application tab to the information form,
 * fills in name, ID and settlement card, picks the opening bank and province from the pickers and the branch
 * from the branch search, adds the ID photos and submits; the server then holds a merchant for the operator.
 */
@RunWith(RobolectricTestRunner.class)
public class CompleteMerchantInfoTest extends Jobs {

    private static final String VISITOR = "13900000006";

    @Before
    public void addTheVisitor() {
        Store.Operator visitor = new Store.Operator();
        visitor.username = VISITOR;
        visitor.password = "abcd1234";
        visitor.operatorCode = "0099";
        visitor.type = "VISITOR";
        server.store().operators.add(visitor);
    }

    @Test
    public void visitorBecomesAMerchant() throws Exception {
        UIPerfectInformation form = visitorsForm();
        shadowOf(form.getApplication()).clearNextStartedActivities();
        answered();

        type(form, R.id.et_prefect_information_name, "王五");
        type(form, R.id.et_prefect_information_idcard, "110101199003071233");
        type(form, R.id.et_prefect_information_bank_card_no, "6212340000000000038");
        answered();
        click(form, R.id.tv_prefect_information_choose_open_bank);
        answered();
        shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_single_choose_finish)
                .performClick();
        answered();
        click(form, R.id.tv_prefect_information_choose_province);
        View provinces = shadowOf(form.getApplication()).getLatestPopupWindow().getContentView();
        // the finger lifts from the province wheel (Beijing, its first row): the city wheel shows the cities of it
        liftFromTheProvinceWheel(provinces);
        provinces.findViewById(R.id.tv_double_choose_finish).performClick();
        answered();

        click(form, R.id.tv_prefect_information_choose_branch);
        Intent branchRequest = shadowOf(form).getNextStartedActivityForResult().intent;
        UISearchBranch search = start(UISearchBranch.class, branchRequest);
        type(search, R.id.et_search_branch_search, "北京");
        ListView branches = (ListView) search.findViewById(R.id.ll_search_branch_city_list);
        until(() -> assertTrue(branches.getCount() > 0));
        branches.performItemClick(branches.getAdapter().getView(0, null, branches), 0, 0);
        assertTrue(search.isFinishing());
        shadowOf(form).receiveResult(branchRequest, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        click(form, R.id.tv_prefect_information_choose_photo);
        idPhotosTaken(form);

        // the first tap has the checks not yet answered asked again; the next one sends the form
        click(form, R.id.bt_prefect_information_finish);
        answered();
        click(form, R.id.bt_prefect_information_finish);
        answered();

        String customerNo = server.store().operators(VISITOR).get(0).customerNo;
        Store.Merchant merchant = server.store().merchant(customerNo);
        assertEquals("王五", merchant.legalPerson);
        assertEquals("6212340000000000038", merchant.bankCardNo);
        assertEquals("测试银行北京分行", merchant.branchesBank);
    }

    @Test
    public void confirmingTheProvinceBeforeItsCitiesCameKeepsThePickerOpen() throws Exception {
        UIPerfectInformation form = visitorsForm();
        answered();

        // the province picker is confirmed at once, before the finger has turned its wheel
        click(form, R.id.tv_prefect_information_choose_province);
        View provinces = shadowOf(form.getApplication()).getLatestPopupWindow().getContentView();
        provinces.findViewById(R.id.tv_double_choose_finish).performClick();
        answered();
        assertTrue(shadowOf(form.getApplication()).getLatestPopupWindow().isShowing());

        liftFromTheProvinceWheel(provinces);
        provinces.findViewById(R.id.tv_double_choose_finish).performClick();
        answered();
        assertTrue(text(form, R.id.tv_prefect_information_choose_province).startsWith("北京"));
    }

    @Test
    public void branchSearchWithoutAMatchShowsTheHint() throws Exception {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), UISearchBranch.class)
                .putExtra("bankCode", "").putExtra("areaCode", "");
        UISearchBranch search = start(UISearchBranch.class, request);
        ListView branches = (ListView) search.findViewById(R.id.ll_search_branch_city_list);
        type(search, R.id.et_search_branch_search, "分行");
        until(() -> assertEquals(2, branches.getCount()));

        type(search, R.id.et_search_branch_search, "广州");
        answered();
        assertEquals(View.GONE, branches.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_search_branch_part).getVisibility());
    }

    /** The visitor signs in and, from the applications tab, opens the form that makes it a merchant. */
    private static UIPerfectInformation visitorsForm() throws Exception {
        signIn(VISITOR, "abcd1234");
        UINavi navi = next(UINavi.class);
        click(navi, R.id.application_ll);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        return next(UIPerfectInformation.class);
    }

    /** The finger lifts from the province wheel (at its first row): the city wheel shows that province's cities. */
    private static void liftFromTheProvinceWheel(View provinces) {
        DoubleSpinner wheels = (DoubleSpinner) provinces.findViewById(R.id.dp_date_picker);
        shadowOf(wheels.getSubPicker()).clearWasInvalidated();
        View wheel = wheels.getParentPicker();
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        until(() -> assertTrue(shadowOf(wheels.getSubPicker()).wasInvalidated()));
    }
}

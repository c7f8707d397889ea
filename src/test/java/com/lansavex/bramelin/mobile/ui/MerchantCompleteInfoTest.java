package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.login.UIPerfectInformation;
import com.lansavex.bramelin.mobile.ui.login.UITakePhotos;
import com.lansavex.bramelin.mobile.widget.DoubleSpinner;

import stubs.server.Store;

/**
 * Completing the merchant information: the visitor operator of a merchant-edition merchant is sent from the
 * SEARCH tab to the information form, fills in name, ID and settlement card, picks the opening bank, the province and
 * its city from the pickers (上海市, 上海市) and a seeded branch of the city, takes the three ID photos (the camera's
 * shot, cropped) and submits; the server then holds the merchant's data and photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantCompleteInfoTest extends Jobs {

    private static final String VISITOR = "13900000007";
    private static final String CUSTOMER_NO = "8880000007";

    @Before
    public void addTheVisitor() {
        Store.Merchant m = new Store.Merchant();
        m.customerNo = CUSTOMER_NO;
        m.mcc = "5812";
        m.shortName = m.fullName = "王五小吃";
        server.store().merchants.add(m);
        Store.Operator visitor = new Store.Operator();
        visitor.username = VISITOR;
        visitor.password = "abcd1234";
        visitor.operatorCode = "0099";
        visitor.type = "VISITOR";
        visitor.customerNo = CUSTOMER_NO;
        server.store().operators.add(visitor);
    }

    @Test
    public void visitorCompletesTheMerchantInfo() throws Exception {
        UIPerfectInformation form = visitorsForm();
        shadowOf(form.getApplication()).clearNextStartedActivities();
        answered();

        type(form, R.id.et_prefect_information_name, "王五");
        type(form, R.id.et_prefect_information_idcard, "110101199003071233");
        type(form, R.id.et_prefect_information_bank_card_no, "6212340000000000038");
        answered();
        click(form, R.id.tv_prefect_information_choose_open_bank);
        popup(form).findViewById(R.id.tv_single_choose_finish).performClick();
        answered();
        click(form, R.id.tv_prefect_information_choose_province);
        View provinces = popup(form);
        turnToShanghai(provinces);
        provinces.findViewById(R.id.tv_double_choose_finish).performClick();
        assertEquals("上海市上海市", text(form, R.id.tv_prefect_information_choose_province));
        answered();

        click(form, R.id.tv_prefect_information_choose_branch);
        Intent branchRequest = shadowOf(form).getNextStartedActivityForResult().intent;
        UISearchBranch search = start(UISearchBranch.class, branchRequest);
        // the search sends the province's code that the area table gives the city, and finds the city's branch
        type(search, R.id.et_search_branch_search, "上海");
        ListView branches = (ListView) search.findViewById(R.id.ll_search_branch_city_list);
        until(() -> assertTrue(branches.getCount() > 0));
        branches.performItemClick(branches.getAdapter().getView(0, null, branches), 0, 0);
        shadowOf(form).receiveResult(branchRequest, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        click(form, R.id.tv_prefect_information_choose_photo);
        getInstrumentation().callActivityOnPause(form); // covered by the photo screen, it keeps its draft
        Intent photoRequest = shadowOf(form).getNextStartedActivityForResult().intent;
        UITakePhotos photos = start(UITakePhotos.class, photoRequest);
        takePhoto(photos, R.id.iv_take_photos_one, "front");
        takePhoto(photos, R.id.iv_take_photos_two, "behind");
        takePhoto(photos, R.id.iv_take_photos_three, "hold");
        click(photos, R.id.tv_header_right_btn);
        shadowOf(form).receiveResult(photoRequest, Activity.RESULT_OK, shadowOf(photos).getResultIntent());

        // the first tap has the checks not yet answered asked again; the next one sends the form
        click(form, R.id.bt_prefect_information_finish);
        answered();
        click(form, R.id.bt_prefect_information_finish);
        answered();

        Store.Merchant merchant = server.store().merchant(CUSTOMER_NO);
        assertEquals("上海市", merchant.province);
        assertEquals("上海市", merchant.city);
        assertEquals("测试银行上海分行", merchant.branchesBank);
        assertEquals(3, merchant.photos.size());
    }

    @Test
    public void confirmingTheProvinceBeforeItsCitiesCameKeepsThePickerOpen() throws Exception {
        UIPerfectInformation form = visitorsForm();
        answered();

        // the province picker is confirmed at once, before the finger has turned its wheel
        click(form, R.id.tv_prefect_information_choose_province);
        View provinces = popup(form);
        provinces.findViewById(R.id.tv_double_choose_finish).performClick();
        assertTrue(shadowOf(form.getApplication()).getLatestPopupWindow().isShowing());

        turnToShanghai(provinces);
        provinces.findViewById(R.id.tv_double_choose_finish).performClick();
        assertEquals("上海市上海市", text(form, R.id.tv_prefect_information_choose_province));
    }

    /** The visitor signs in and, from the SEARCH tab, opens the form that makes it a merchant. */
    private static UIPerfectInformation visitorsForm() throws Exception {
        signIn(VISITOR, "abcd1234");
        click(next(MeUINavi.class), R.id.tab2_search);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        return next(UIPerfectInformation.class);
    }

    /** The finger turns the province wheel to 上海市 and lifts: the city wheel shows its city. */
    private static void turnToShanghai(View provinces) {
        DoubleSpinner wheels = (DoubleSpinner) provinces.findViewById(R.id.dp_date_picker);
        shadowOf(wheels.getSubPicker()).clearWasInvalidated();
        turn(wheels.getParentPicker(), 8);
        until(() -> assertTrue(shadowOf(wheels.getSubPicker()).wasInvalidated()));
    }

    @Test
    public void aFieldWatchesItsTextOnceHoweverOftenItIsMeasured() throws Exception {
        UIPerfectInformation form = visitorsForm();
        type(form, R.id.et_prefect_information_name, "王五");
        run(300);
        TextView name = (TextView) form.findViewById(R.id.et_prefect_information_name);
        assertEquals(1, Collections.frequency(shadowOf(name).getWatchers(), name));
    }

    /** The popup window the form shows. */
    private static View popup(Activity form) {
        return shadowOf(form.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The finger moves a picker's wheel up by the rows and lifts. */
    private static void turn(View wheel, int rows) {
        float y = 200, to = y - rows * 40 * wheel.getResources().getDisplayMetrics().density;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, to, 0));
    }

    /**
     * Takes the photo of a slot: the camera writes its shot where the screen asks, the crop screen crops it, and the
     * photo screen compresses the cropped photo (name.jpg among the app's pictures).
     */
    private static void takePhoto(UITakePhotos photos, int slot, String name) throws Exception {
        click(photos, slot);
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        until(() -> assertNotNull(camera[0] = shadowOf(photos).getNextStartedActivityForResult()));
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(((Uri) camera[0].intent.getParcelableExtra("output")).getPath());
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(photos).receiveResult(camera[0].intent, Activity.RESULT_OK, null);
        run(20);
        Intent crop = shadowOf(photos).getNextStartedActivityForResult().intent;
        UICutPic cut = start(UICutPic.class, crop);
        click(cut, R.id.save);
        until(() -> assertTrue(cut.isFinishing()));
        shadowOf(photos).receiveResult(crop, Activity.RESULT_OK, shadowOf(cut).getResultIntent());
        File compressed = new File(photos.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".jpg");
        until(() -> assertTrue(compressed.exists()));
    }
}

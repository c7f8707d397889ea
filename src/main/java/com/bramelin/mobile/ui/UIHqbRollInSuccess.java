/*
 * Result screen after a successful transfer: it shows the profit text followed by the
 * "earningsTime" extra and closes on the return button, the header back button or the Back key.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class UIHqbRollInSuccess extends Activity implements View.OnClickListener
{
    private Button callback;

    private String earningsTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hqb_rollin_success);

        // UIHqbRollIn passes on the earningsTime it received itself; initViews appends it to the
        // hqb_rollin_profits text.
        earningsTime = getIntent().getStringExtra("earningsTime");

        initViews();
    }

    public void initViews()
    {
        callback = (Button) findViewById(R.id.hqb_rollin_success_callback);
        callback.setOnClickListener(this);

        ((TextView) findViewById(R.id.hqb_rolin_success_reason)).setText(getResources()
                .getString(R.string.hqb_rollin_profits) + earningsTime);

        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollin_result);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Both buttons simply finish, closing the screen.
        switch (v.getId())
        {
            case R.id.hqb_rollin_success_callback:
                finish();
                break;
            case R.id.main_head_back:
                finish();

                break;

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the screen; the event still reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}

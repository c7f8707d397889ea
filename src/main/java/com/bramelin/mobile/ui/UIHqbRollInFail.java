/*
 * Result screen for a failed transfer: it shows the reason passed as the "reason" extra and closes
 * on the header back button, the return button or the Back key.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class UIHqbRollInFail extends Activity implements View.OnClickListener
{
    private String failReason;

    private TextView reasontext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_rollin_fail);

        // Null when the caller sent no reason; the TextView then shows empty text.
        failReason = getIntent().getStringExtra("reason");

        initViews();
    }

    public void initViews()
    {
        findViewById(R.id.hqb_rollin_fail_callback).setOnClickListener(this);
        reasontext = (TextView) findViewById(R.id.hqb_rollinfail_reason);
        reasontext.setText(failReason);

        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollin_result);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Both controls end in finish, which closes the screen.
        switch (v.getId())
        {
            case R.id.main_head_back:
                finish();
                
            case R.id.hqb_rollin_fail_callback:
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

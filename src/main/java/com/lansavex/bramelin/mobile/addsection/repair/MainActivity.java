/*
 * Inflates one layout and offers two handlers that take a View, each launching a different screen
 * with an empty intent and no extras.
 */
package com.lansavex.bramelin.mobile.addsection.repair;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.bramelin.mobile.R;

public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_main);
    }



     /**
      * The View argument is never read; a public void method taking a View is the signature a
      * layout's onClick attribute can bind to.
      */
     public void show(View v){
         Intent intent = new Intent(this,WebActy.class);
         startActivity(intent);
     }
     public void openMpg(View v){
         Intent intent = new Intent(this,MainPg.class);
         startActivity(intent);
     }


}

/*
 * Shows the activity_reg layout and nothing more; back is left to Activity's default handling,
 * which finishes it.
 */
package com.drasaria.newnettool;

import android.app.Activity;
import android.os.Bundle;

public class RegActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
    }
}

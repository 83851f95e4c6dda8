/*
 * Shows the FAQ layout, sets its own toolbar as the action bar, and makes the link in the FAQ text
 * view respond to taps.
 */
package com.valvifen.alberio.cfx;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity;

public class FAQActivity extends RoboAppCompatActivity {

    /**
     * FAQ activity with link, this gets opened from toolbar
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfx_app_faq);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView tv = findViewById(R.id.faq_link_textview);
        // Without LinkMovementMethod, link spans in the text are drawn but tapping them does
        // nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

}

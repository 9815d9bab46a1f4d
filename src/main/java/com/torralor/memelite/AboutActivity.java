/*
 * Shows the about screen and gives its link and share text views each a click listener built with
 * this activity as context.
 */
package com.torralor.memelite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

    TextView linkTextView;
    TextView shareTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        linkTextView = (TextView) findViewById(R.id.textViewLink);
        shareTextView = (TextView) findViewById(R.id.textViewShare);

        linkTextView.setOnClickListener(new LinkClickListener(this));
        shareTextView.setOnClickListener(new ShareClickListener(this));
    }
}

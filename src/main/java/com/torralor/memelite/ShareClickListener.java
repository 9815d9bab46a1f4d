/*
 * Builds a plain-text ACTION_SEND intent and starts it inside a chooser titled share_title, so the
 * user picks the receiving app each time.
 */
package com.torralor.memelite;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Shares a text with the app's address through a chooser.
 */
class ShareClickListener implements View.OnClickListener {

    final Activity activity;

    ShareClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // share_text is a format string with the about_link address as its one argument.
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.getString(R.string.about_link)));
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_title)));
    }
}

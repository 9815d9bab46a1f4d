/*
 * Turns a click into an ACTION_VIEW intent for the about_link string, so the system picks the app
 * that opens it; with no such app, startActivity throws ActivityNotFoundException.
 */
package com.torralor.memelite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the address that the About screen's link entry shows.
 */
class LinkClickListener implements View.OnClickListener {

    final Activity activity;

    LinkClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.about_link))));
    }
}

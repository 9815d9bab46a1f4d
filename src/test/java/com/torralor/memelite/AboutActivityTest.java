/*
 * Checks the About screen's two entries under Robolectric. The link entry must show the address
 * and open it, and the share entry must send it through a chooser. Robolectric records started
 * intents instead of launching them, so each test reads back what the click started.
 */
package com.torralor.memelite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static final String ADDRESS = "https://play.google.com/store/apps/details?id=com.torralor.memelite";

    @Test
    public void linkEntryOpensTheShownAddress() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        TextView link = activity.findViewById(R.id.textViewLink);
        assertEquals(ADDRESS, link.getText().toString());

        // performClick runs the listener at once, so the intent is recorded before the next line
        // reads it.
        link.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(ADDRESS, started.getDataString());
    }

    @Test
    public void shareEntrySendsTheAddressThroughAChooser() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        activity.findViewById(R.id.textViewShare).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT; the expected text is
        // share_text formatted with the address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Meme stickers for Messenger: " + ADDRESS, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

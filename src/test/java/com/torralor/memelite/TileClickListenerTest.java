/*
 * Checks what tapping a sticker tile does, depending on which messaging packages are installed.
 * With com.facebook.orca and the SDK's versions provider, the sticker goes through the SDK as a
 * send that expects a result. With only com.facebook.mlite able to take images, it goes as a plain
 * send intent. Otherwise a toast asks to install Messenger and nothing starts. Each case installs
 * its packages, taps the second tile, and compares the shared stream with the provider address of
 * the file that tile should show.
 */
package com.torralor.memelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import messenger.MessengerVersionsProvider;

@RunWith(RobolectricTestRunner.class)
public class TileClickListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only the package is registered, with no activities, so no intent resolves to it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Installs the package with an activity that takes images sent to it. */
    private void installTakingImages(String packageName) throws Exception {
        install(packageName);
        // This activity accepts ACTION_SEND in the default category for any image type, which is
        // what a share sent to this package needs in order to resolve.
        ComponentName sender = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sender);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sender, filter);
    }

    /** Taps the second tile of the "meme" tab and returns the file that it shows. */
    private File tapSecondTile() throws Exception {
        activity = AppHost.launch().get();
        StickerFragment meme = AppHost.tab(activity, "meme");
        meme.recyclerView.getChildAt(1).performClick();
        AppHost.idle();
        // The file is taken as the second entry of the folder listing, matching the tile at
        // position 1.
        return AppHost.stickerDir("meme").listFiles()[1];
    }

    private static Uri providerUri(File sticker) {
        return Uri.parse("content://com.torralor.memelite.provider/sticker/meme/" + sticker.getName());
    }

    @Before
    public void setUp() throws Exception {
        AppHost.writeStickers(AppHost.stickerDir("meme"), "a.png", "b.png", "c.png");
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so a share aimed at an absent app fails the test instead of
        // passing silently.
        shadowOf(app).checkActivities(true);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.clearLibraryStatics();
    }

    @Test
    public void messengerGetsTheStickerThroughTheSdk() throws Exception {
        installTakingImages("com.facebook.orca");
        Robolectric.setupContentProvider(MessengerVersionsProvider.class, MessengerVersionsProvider.AUTHORITY);
        // The SDK takes Messenger as genuine on an emulator running a debuggable app.
        ShadowBuild.setBrand("generic");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        File sticker = tapSecondTile();

        // The SDK starts the share for a result, so it is read from the for-result queue, not the
        // plain one.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.orca", share.getPackage());
        // The type is image/jpeg even though the stickers written here are PNG files.
        assertEquals("image/jpeg", share.getType());
        assertEquals(providerUri(sticker), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("{ \"image\" : \"trees\" }", share.getStringExtra("com.facebook.orca.extra.METADATA"));
    }

    @Test
    public void messengerLiteGetsTheStickerThroughASendIntent() throws Exception {
        installTakingImages("com.facebook.mlite");

        File sticker = tapSecondTile();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.mlite", share.getPackage());
        assertEquals("image/jpeg", share.getType());
        assertEquals(providerUri(sticker), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void messengerLiteThatCannotTakeItAsksToInstallMessenger() throws Exception {
        install("com.facebook.mlite");

        tapSecondTile();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The package is there but no activity takes images, so the app gives the same toast as
        // when the package is missing.
        assertEquals(app.getString(R.string.please_install_fb_mes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutMessengerAToastAsksToInstallIt() throws Exception {
        tapSecondTile();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please Install Facebook Messenger", ShadowToast.getTextOfLatestToast());
    }
}

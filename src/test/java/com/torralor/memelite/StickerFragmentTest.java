/*
 * Checks how a StickerFragment tab chooses between downloading its collection, showing tiles and
 * showing the offline layout, and how it handles a finished download. A tab whose folder under
 * sticker/ is already filled (three stickers are enough here) shows them in a grid. Otherwise it
 * enqueues a request into sticker/<collection>/<collection>.zip and shows its progress bar. On
 * that request's completion broadcast it unzips into the folder and shows the tiles. AppHost plays
 * the download server, so each test writes the zips it wants served and then calls serveDownloads.
 */
package com.torralor.memelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerFragmentTest {

    /**
     * Zips to serve are kept apart from sticker/, so writing one puts no file into any tab's
     * folder.
     */
    private final File zips = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zips");

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The enqueued download into sticker/<collection>/<collection>.zip, or null. */
    private static ShadowDownloadManager.ShadowRequest request(String collection) {
        String zip = new File(AppHost.stickerDir(collection), collection + ".zip").getPath();
        for (long id = 0; id < downloads().getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
            // Matching the full destination path keeps meme's request apart from meme0's, whose
            // file name also starts with meme.
            if (zip.equals(request.getDestination().getPath())) return request;
        }
        // null means the app enqueued nothing for that collection, which the tests assert for a
        // filled folder.
        return null;
    }

    private static int columns(StickerFragment tab) {
        return ((GridLayoutManager) tab.recyclerView.getLayoutManager()).getSpanCount();
    }

    private static List<String> fileNames(File dir) {
        List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
        // File.list gives no set order, so the names are sorted before comparing.
        Collections.sort(names);
        return names;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.clearLibraryStatics();
    }

    @Test
    public void nearlyEmptyFolderDownloadsAndFullFolderShowsItsTiles() throws Exception {
        // Three PNGs written before launch make the meme folder count as filled, so no download is
        // enqueued for it.
        AppHost.writeStickers(AppHost.stickerDir("meme"), "a.png", "b.png", "c.png");
        MainActivity activity = AppHost.launch().get();

        // "animated" holds nothing: its zip is enqueued into its folder, with the progress bar up.
        StickerFragment animated = AppHost.tab(activity, "animated");
        assertEquals(animated.url, request("animated").getUri().toString());
        assertNull(request("meme"));
        assertEquals(View.VISIBLE, animated.progressBar.getVisibility());
        assertEquals(2, columns(animated));

        // "meme" holds three stickers: no download, a tile each, in 3 columns.
        StickerFragment meme = AppHost.tab(activity, "meme");
        assertEquals(View.GONE, meme.progressBar.getVisibility());
        assertEquals(3, columns(meme));
        AppHost.waitForImages(meme.recyclerView);
        assertEquals(3, meme.recyclerView.getChildCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridHasFiveColumnsAndOneFewerForAnimated() {
        MainActivity activity = AppHost.launch().get();

        // Landscape gives 5 columns and animated one fewer, as in portrait, where meme has 3 and
        // animated 2.
        assertEquals(5, columns(AppHost.tab(activity, "meme")));
        assertEquals(4, columns(AppHost.tab(activity, "animated")));
    }

    @Test
    public void offlineShowsTheSnackbarWhoseActionRetries() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both network types cleared, the app sees no connection, so no tab may enqueue a
        // download.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MainActivity activity = AppHost.launch().get();

        // Each tab says so; the last one to resume holds the snackbar.
        StickerFragment animated = AppHost.tab(activity, "animated");
        assertEquals(View.VISIBLE, animated.noInternetLayout.getVisibility());
        assertTrue(animated.snackbar.isShownOrQueued());
        assertEquals(Snackbar.LENGTH_INDEFINITE, animated.snackbar.getDuration());
        TextView message = animated.snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("No internet connection", message.getText().toString());
        assertEquals(0, downloads().getRequestCount());

        // Once Wi-Fi is connected, clicking the action retries; exactly one request follows, for
        // the tab that holds the snackbar.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        animated.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppHost.idle();

        assertEquals(1, downloads().getRequestCount());
        assertNotNull(request("animated"));
        assertEquals(View.VISIBLE, animated.progressBar.getVisibility());
        assertEquals(View.GONE, animated.noInternetLayout.getVisibility());
    }

    @Test
    public void completionUnzipsItsOwnCollectionInsideTheFolderAndShowsTheTiles() throws Exception {
        MainActivity activity = AppHost.launch().get();
        StickerFragment meme = AppHost.tab(activity, "meme");
        File folder = AppHost.stickerDir("meme");

        // Another collection's zip leaves this tab alone, also when its name holds "meme", as
        // Friday's "meme0" download does.
        DownloadManager.Request meme0 = new DownloadManager.Request(Uri.parse("https://example.com/meme0.zip"));
        // This request is enqueued here by hand, into the folder that a meme0 collection would
        // use.
        meme0.setDestinationInExternalFilesDir(activity, "sticker/meme0/", "meme0.zip");
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(meme0);
        // The folder must exist, because serveDownloads copies into it with Files.copy.
        AppHost.stickerDir("meme0").mkdirs();
        AppHost.writeZip(new File(zips, "meme0.zip"), "y.png");
        AppHost.writeZip(new File(zips, "animated.zip"), "z.png");
        AppHost.serveDownloads(zips);
        assertEquals(View.VISIBLE, meme.progressBar.getVisibility());
        // The meme tab's own zip has not been served yet, so its folder is still empty and its bar
        // stays up.
        assertEquals(0, folder.list().length);

        // Besides three stickers, this zip holds a __MACOSX entry and one whose path climbs out of
        // the folder; neither may be written.
        AppHost.writeZip(new File(zips, "meme.zip"), "a.png", "b.png", "c.png", "__MACOSX/._a.png", "../x.png");
        AppHost.serveDownloads(zips);

        // Exactly three names means the downloaded meme.zip was removed after unzipping and
        // nothing under __MACOSX was made.
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), fileNames(folder));
        assertFalse(new File(folder.getParentFile(), "x.png").exists());
        assertEquals(View.GONE, meme.progressBar.getVisibility());
        AppHost.waitForImages(meme.recyclerView);
        assertEquals(3, meme.recyclerView.getChildCount());
    }

    @Test
    public void destroyedTabNoLongerTakesItsCompletion() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        AppHost.tab(controller.get(), "meme");
        // The tab's request was enqueued when it was shown, before the activity is destroyed.
        controller.pause().stop().destroy();

        AppHost.writeZip(new File(zips, "meme.zip"), "a.png");
        AppHost.serveDownloads(zips);

        // Only the served zip lies in the folder, unopened, so the destroyed tab did not act on
        // the broadcast.
        assertEquals(Collections.singletonList("meme.zip"), fileNames(AppHost.stickerDir("meme")));
    }
}

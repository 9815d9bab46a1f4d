/*
 * Drives the app under Robolectric the way the device and the network would: it launches
 * MainActivity, switches tabs, fakes the download server from local zips, writes small PNG files,
 * and resets library statics after each test. The helpers that change app state end by idling the
 * main looper, so that what they posted, such as completion broadcasts, has run before the caller
 * asserts.
 */
package com.torralor.memelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The host's part, for the tests and the start example: launches the app as the launcher does,
 * plays the download server from local zip files, and clears what libraries keep in statics.
 */
final class AppHost {

    private AppHost() {
    }

    static ActivityController<MainActivity> launch() {
        // setup drives the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted, such as fragment transactions.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the tab that shows the collection, as a swipe would, and returns it. */
    static StickerFragment tab(MainActivity activity, String collection) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            StickerFragment tab = (StickerFragment) ((MainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(i);
            if (!collection.equals(tab.getArguments().getString("collection"))) continue;
            // false skips the smooth-scroll animation; the idle after it lets the selected page
            // settle before the tab is returned.
            pager.setCurrentItem(i, false);
            idle();
            return tab;
        }
        throw new AssertionError("no tab " + collection);
    }

    static File stickerDir(String collection) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sticker/" + collection);
    }

    /**
     * The download server: each request that the app enqueued and whose file name stands in
     * zipDir gets that file at its destination, is marked successful, and its completion is
     * broadcast. A request with no such file stays downloading.
     */
    static void serveDownloads(File zipDir) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids are taken as 0 up to the request count minus one. The zip is picked by the
        // destination's file name, so sticker/meme/meme.zip is served from zipDir/meme.zip.
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            File destination = new File(request.getDestination().getPath());
            File zip = new File(zipDir, destination.getName());
            // Served requests are skipped, so a second call delivers only what was still waiting:
            // in the completion test the first call serves meme0.zip and the second only meme.zip.
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || !zip.isFile()) continue;
            // REPLACE_EXISTING keeps the copy from failing on a file already there; the
            // destination's folder must exist.
            Files.copy(zip.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The id extra is how a receiver tells its own download from another collection's.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        idle();
    }

    /** Runs the looper until Glide has put an image in each tile that is laid out. */
    static void waitForImages(RecyclerView grid) throws InterruptedException {
        // Glide decodes off the main thread, so each round idles the looper to deliver finished
        // loads and sleeps 50 ms; 100 rounds allow about five seconds. A grid with no children
        // passes at once.
        for (int tries = 0; tries < 100; tries++) {
            idle();
            boolean loaded = true;
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView picture = grid.getChildAt(i).findViewById(R.id.tile_picture);
                loaded &= picture.getDrawable() != null;
            }
            if (loaded) return;
            Thread.sleep(50);
        }
        throw new AssertionError("tiles without an image");
    }

    /** Writes a zip whose entries each hold a small PNG. */
    static void writeZip(File zip, String... entryNames) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : entryNames) {
                out.putNextEntry(new ZipEntry(name));
                // A blank 8×8 RGB image is written straight into the open entry; names are used as
                // given, including paths such as ../x.png.
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
                out.closeEntry();
            }
        }
    }

    /** Writes small PNG files into dir. */
    static void writeStickers(File dir, String... names) throws IOException {
        dir.mkdirs();
        for (String name : names) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
        }
    }

    /** FileProvider keeps its roots and Glide its singleton from one run to the next. */
    static void clearLibraryStatics() throws ReflectiveOperationException {
        // sCache is FileProvider's static map of path strategies by authority; emptying it makes
        // the next lookup build them again from the current context.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Reflection reaches tearDown whatever its visibility; if either name is missing from the
        // library on the classpath, the lookup throws and the test's teardown fails.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }
}

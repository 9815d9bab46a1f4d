/*
 * Runs the app once the way a device would, reports what each tab ends up showing, and then saves
 * a picture of the whole window. Each tab is selected and its downloads are served from the zip
 * folder. It is then classed by which view is visible: the progress bar means its zip was not
 * there, the offline layout means no network, and otherwise its tiles are listed.
 */
package com.torralor.memelite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, as the launcher does it: MemeApplication, then MainActivity, under Robolectric. The
 * download server's part is played from the folder of zip files named by -Dzips. Prints what each
 * tab shows and writes a picture of the screen. Not one of the tests: the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The folder comes from the zips system property, or a relative zips folder by default.
        File zips = new File(System.getProperty("zips", "zips"));
        MainActivity activity = AppHost.launch().get();
        MainActivity.SectionsPagerAdapter tabs = (MainActivity.SectionsPagerAdapter)
                ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();

        for (int i = 0; i < tabs.getCount(); i++) {
            StickerFragment tab = AppHost.tab(activity, tabs.getItem(i).getArguments().getString("collection"));
            AppHost.serveDownloads(zips);
            StringBuilder shows = new StringBuilder();
            if (tab.progressBar.getVisibility() == View.VISIBLE) shows.append("downloading");
            else if (tab.noInternetLayout.getVisibility() == View.VISIBLE) shows.append("offline");
            else {
                AppHost.waitForImages(tab.recyclerView);
                // The count covers every item, while the names cover only the tiles laid out, so a
                // long collection shows a larger count than list.
                shows.append(tab.adapter.getItemCount()).append(" tiles:");
                for (int t = 0; t < tab.recyclerView.getChildCount(); t++) {
                    RecyclerView.ViewHolder holder = tab.recyclerView.getChildViewHolder(tab.recyclerView.getChildAt(t));
                    // Each tile is named by the file at its adapter position in the folder's
                    // listing.
                    shows.append(' ').append(tab.adapter.stickerDir.listFiles()[holder.getAdapterPosition()].getName());
                }
            }
            System.out.println(tabs.getPageTitle(i) + ": " + shows);
        }

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw paint real pixels into this bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/screen.png").getAbsoluteFile();
        // FileOutputStream needs the target folder to exist already.
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
    }
}

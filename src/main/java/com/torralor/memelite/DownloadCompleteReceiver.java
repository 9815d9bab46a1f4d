/*
 * Handles the system's download-complete broadcast for one sticker collection. It looks up the
 * finished download by id and turns its local URI into a file path. If the zip sits in the folder
 * named after the fragment's collection, it unzips the file there through the StickerDownloader
 * and deletes the zip and any __MACOSX folder. It then hides the progress bar and makes the
 * fragment's adapter reread its folder.
 */
package com.torralor.memelite;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;

/**
 * Every completed download reaches every registered receiver, so each one filters by folder name
 * before acting.
 */
class DownloadCompleteReceiver extends BroadcastReceiver {

    final DownloadManager manager;
    final StickerFragment.StickerDownloader downloader;

    DownloadCompleteReceiver(StickerFragment.StickerDownloader downloader, DownloadManager manager) {
        this.downloader = downloader;
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        DownloadManager.Query q = new DownloadManager.Query();
        // The query filters on the id from the broadcast, so the cursor holds at most this one
        // download.
        q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
        Cursor c = manager.query(q);

        String zipPath = null;
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Only a successful download yields a path; failed or pending ones leave zipPath null.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                zipPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                if (zipPath != null) {
                    zipPath = new File(Uri.parse(zipPath).getPath()).getAbsolutePath();
                }
            }
        }
        c.close();
        if (zipPath != null) {
            String  zipName    = zipPath.substring(zipPath.lastIndexOf('/') + 1);
            // Check names to prevent broadcasting conflict.
            if (!new File(zipPath).getParentFile().getName().equals(downloader.fragment.collection)) return;

            File   zipFile    = new File(zipPath);
            // Stripping the file name leaves the folder with its trailing slash, e.g.
            // /x/sticker/meme/.
            String targetPath = zipPath.replace(zipName, "");

            if (zipFile.exists()) {
                downloader.unzip(zipPath, targetPath);
                downloader.deleteRecursively(new File(zipPath.replace(zipName, "__MACOSX")));
                zipFile.delete();

                downloader.fragment.progressBar.setVisibility(View.GONE);

                // Clearing the recycled pool stops old holders from being reused, so every tile is
                // rebound from the refreshed folder.
                downloader.fragment.recyclerView.getRecycledViewPool().clear();
                downloader.fragment.adapter.updateDirectory();
                downloader.fragment.adapter.notifyDataSetChanged();

            }

        } else Log.e("Error!", "errmor");
    }
}

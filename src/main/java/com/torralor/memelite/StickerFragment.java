/*
 * Shows one sticker collection as a grid and fetches the collection when it is missing. onResume
 * reads the arguments and makes sure external-files/sticker/<collection> exists. If that folder
 * holds two or fewer entries, it starts a download; either way it installs a fresh StickerAdapter
 * and grid. StickerDownloader enqueues the zip with DownloadManager and registers a
 * DownloadCompleteReceiver, which unzips the file into that folder and refreshes the adapter. Tile
 * taps go to TileClickListener, which uses the static share helpers here to send the chosen file.
 */
package com.torralor.memelite;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.torralor.memelite.network.ConnectivityChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StickerFragment extends Fragment {

    StickerAdapter adapter;
    RecyclerView   recyclerView;
    ProgressBar    progressBar;
    FrameLayout    noInternetLayout;
    BroadcastReceiver downloadReceiver;
    Snackbar       snackbar;
    /**
     * Set in onCreate(). Static so the static share helpers and TileClickListener can reach it. It holds
     * the context of whichever fragment set it last.
     */
    static Context appContext;

    /**
     * The name of the stickers collection.
     */
    String collection = "";
    /**
     * Replaced in onResume by the "url" argument whenever arguments exist.
     */
    String url        = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/stickers%2Fhalloween.zip?alt=media&token=YOUR_DOWNLOAD_TOKEN";
    /**
     * Set once a receiver is registered, telling onDestroy there is one to unregister.
     */
    boolean        receiverRegistered = false;

    /**
     * Each holder wires its own TileClickListener, which reads the holder's adapter position and
     * stickerDir at tap time.
     */
    public static class TileViewHolder extends RecyclerView.ViewHolder {
        public ImageView pictureView;
        public TextView  titleView;
        final File stickerDir;

        public TileViewHolder(LayoutInflater inflater, ViewGroup group, File stickerDir) {
            super(inflater.inflate(R.layout.item_tile, group, false));
            pictureView = (ImageView) itemView.findViewById(R.id.tile_picture);
            titleView   = (TextView)  itemView.findViewById(R.id.tile_title);
            this.stickerDir = stickerDir;

            itemView.setOnClickListener(new TileClickListener(this));
        }
    }


    /**
     * Turns the file at position in the folder listing into a content URI through the FileProvider
     * authority, which is the package name plus ".provider". It then shares that URI with the
     * Facebook Messenger SDK. The cast means ctx must be an Activity.
     */
    public static void shareToMessenger(File stickerDir, int position, Context ctx, String name) {
        Uri stickerUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", stickerDir.listFiles()[position]);

        // share the content to Messenger
        FacebookSdk.sdkInitialize(ctx);
        com.facebook.messenger.ShareToMessengerParamsBuilder paramsBuilder = com.facebook.messenger.ShareToMessengerParams.newBuilder(stickerUri, "image/jpeg");
        paramsBuilder.setMetaData("{ \"image\" : \"trees\" }");
        com.facebook.messenger.ShareToMessengerParams shareContent = paramsBuilder.build();
        com.facebook.messenger.MessengerUtils.shareToMessenger((Activity)ctx, 10, shareContent);
    }


    /**
     * Builds an ACTION_SEND intent carrying the same FileProvider URI as EXTRA_STREAM, typed
     * image/jpeg and limited to the "com.facebook.mlite" package. It starts the intent from the
     * static appContext; if no activity can handle it, a toast asks the user to install the app.
     */
    public static void shareViaIntent(File stickerDir, int position, Context ctx, String name) {
        // Create a new Intent to send messages
        // Attach an image to the Intent
        // If sending image using a URI (preferred)
        Uri stickerUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", stickerDir.listFiles()[position]);
        Intent sendIntent = new Intent();
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, stickerUri);
        sendIntent.setType("image/jpeg");
        sendIntent.setPackage("com.facebook.mlite");
        // Launch the Messenger app to start the share flow
        try
        {
            appContext.startActivity(sendIntent);
        } catch(ActivityNotFoundException ex)
        {
            Toast.makeText(appContext, R.string.please_install_fb_mes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finding the package info means the package is installed; NameNotFoundException means it is
     * not.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The indefinite snackbar with its retry action is built on every call but shown only when
     * offline, together with the no-internet layout. When online, this hides that layout, shows
     * the progress bar and starts the download.
     */
    private void checkConnectionAndDownload() {
        snackbar = Snackbar.make(noInternetLayout, R.string.warn_no_internet, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.btn_try_again, new RetryClickListener());
        if (!ConnectivityChecker.isNetworkAvailable(getContext())) {
            noInternetLayout.setVisibility(View.VISIBLE);
            snackbar.show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);

            // Start downloading
            StickerDownloader downloader = new StickerDownloader();
            downloadReceiver = downloader.startDownload(getActivity());
            // Only the latest receiver is kept. onDestroy() unregisters that one.
            receiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag prevents unregistering when no download was ever started, since unregistering
        // an unknown receiver throws.
        if (receiverRegistered) getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reading the arguments first sets collection and url before the folder check and the
        // adapter use them.
        if (getArguments() != null) {
            collection = getArguments().getString("collection");
            url        = getArguments().getString("url");
        }
        File path = getContext().getExternalFilesDir(null);
        if (path.isDirectory()) {
            File s = new File(path, "sticker");
            if (!s.exists()) s.mkdir();
            s = new File(s, collection);
            if (!s.exists()) s.mkdir();
            // If there is no emoji, something must be wrong. So try to download the collection.
            if (s.listFiles().length <= 2) {
                File downloadFile = new File(s, collection + ".zip");
                // A leftover zip of the same name is deleted before a new download is requested
                // into that path.
                if (downloadFile.isFile()) downloadFile.delete();
                checkConnectionAndDownload();
            }
        }

        recyclerView.setTag(collection);
        // A new adapter on each resume rereads the folder, so files extracted while the fragment
        // was paused appear.
        adapter = new StickerAdapter(recyclerView.getContext(), collection);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Set padding for images

        int p = getResources().getDimensionPixelSize(R.dimen.tile_padding);
        recyclerView.setPadding(p, p, p, p);

        // Columns
        int columns = 3;
        // Portrait uses 3 columns and landscape uses 5. The animated and meme0 collections get one
        // fewer, i.e. 2 or 4.
        if (getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) columns = 5;
        if ("animated".equals(collection) || "meme0".equals(collection)) --columns;
        recyclerView.setLayoutManager(new MyGridLayoutManager(getActivity(), columns));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view for this fragment.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.recycler_view, container, false);
        // onResume, checkConnectionAndDownload and DownloadCompleteReceiver all use these fields,
        // and onCreateView runs before them.
        this.recyclerView = (RecyclerView) layout.findViewById(R.id.my_recycler_view);
        this.progressBar = (ProgressBar) layout.findViewById(R.id.progressBar2);
        this.noInternetLayout = (FrameLayout) layout.findViewById(R.id.flNoInternet);

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getContext();
    }

    /**
     * Tied to this fragment: it reads the fragment's collection and url. DownloadCompleteReceiver
     * calls back into its unzip and deleteRecursively once the zip arrives.
     */
    public class StickerDownloader {

        // The owning fragment, reached from the download receiver.
        final StickerFragment fragment = StickerFragment.this;

        String       downloadPath = null;
        BroadcastReceiver receiver;

        /**
         * Writes one entry under outDir: a directory entry is created, and a file gets its parent
         * folders and a streamed copy through Commons IO. The canonical check appends a separator
         * to outDir, so for outDir /a/b an entry resolving to /a/bc/x is rejected as well as one
         * resolving to /a/x.
         */
        private void extractEntry(ZipFile zipFile, ZipEntry zipEntry, String outDir) throws IOException {
            // Reject entries that would be written outside the target directory.
            if (!new File(outDir, zipEntry.getName()).getCanonicalPath()
                    .startsWith(new File(outDir).getCanonicalPath() + File.separator)) {
                throw new IOException("Bad zip entry " + zipEntry.getName());
            }

            if (zipEntry.isDirectory()) {
                mkdirsOrThrow(new File(outDir, zipEntry.getName()));
                return;
            }

            File outFile = new File(outDir, zipEntry.getName());
            if (!outFile.getParentFile().exists()) {
                mkdirsOrThrow(outFile.getParentFile());
            }

            BufferedInputStream  inputStream  = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            BufferedOutputStream out        = new BufferedOutputStream(new FileOutputStream(outFile));
            try {
                org.apache.commons.io.IOUtils.copy(inputStream, out);
            } finally {
                out.close();
                inputStream.close();
            }
        }

        /**
         * Returns quietly for an existing folder. A failed mkdirs throws an unchecked exception,
         * which unzip's catch of Exception turns into false.
         */
        private void mkdirsOrThrow(File dir) {
            if (dir.exists()) return;
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }

        public BroadcastReceiver startDownload(ContextWrapper cw) {
            return startDownload(cw, url);
        }

        /**
         * Starts downloading the zip file and registers a receiver for its completion.
         *
         * @param cw  The context used to enqueue the download and register the receiver
         * @param url The URL of zip file for downloading
         * @return the registered receiver
         */
        public BroadcastReceiver startDownload(ContextWrapper cw, String url) {
            // The zip is saved to <external files>/sticker/<collection>/<collection>.zip, whose
            // folder name DownloadCompleteReceiver compares to collection. The notification is
            // hidden, so the fragment's progress bar is the only sign of progress.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setDescription("Downloading " + collection + " set");
            request.setTitle(collection + " set");

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalFilesDir(cw, "sticker/" + collection + "/", collection + ".zip");

            DownloadManager manager = (DownloadManager) cw.getSystemService(Context.DOWNLOAD_SERVICE);
            // The receiver takes the id from each broadcast and checks the folder name, so any
            // completed download in this collection's folder is processed.
            manager.enqueue(request);

            receiver = new DownloadCompleteReceiver(this, manager);
            // Registered on cw, so unregistering must use the same context, as in onDestroy().
            cw.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            return receiver;
        }

        /**
         * Works depth-first: contents go before the folder itself, since delete() fails on a
         * non-empty directory. The return is the result of deleting dir, which is false when dir
         * never existed, as for a zip without __MACOSX.
         */
        public boolean deleteRecursively(File dir) {
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            deleteRecursively(files[i]);
                        } else {
                            files[i].delete();
                        }
                    }
                }
            }
            return (dir.delete());
        }

        /**
         * Unzip zip file
         *
         * @param zipPath    The path of zip file
         * @param targetPath The directory to extract into
         * @return true on success, false otherwise.
         */
        public boolean unzip(String zipPath, String targetPath) {
            // The first failing entry stops extraction. After the finally closes the zip, the
            // method logs and returns false, and files already written stay in place.
            File file = new File(zipPath);
            try {
                ZipFile zipFile = new ZipFile(file);
                try {
                    for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        extractEntry(zipFile, entry, targetPath);
                    }
                } finally {
                    zipFile.close();
                }
            } catch (Exception e) {
                Log.e("unzip", "Error while extracting file " + file, e);
                return false;
            }
            return true;
        }
    }

    /**
     * Bound to the snackbar action; each tap rechecks connectivity and may start another download.
     */
    class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            checkConnectionAndDownload();
        }
    }
}

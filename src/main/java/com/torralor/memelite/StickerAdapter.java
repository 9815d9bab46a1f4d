/*
 * Feeds a RecyclerView grid with one tile per file in the collection's folder,
 * external-files/sticker/<collection>. The item count and each bind read the folder listing
 * afresh, and Glide loads the file at that index into the tile. updateDirectory lets the download
 * receiver repoint the adapter after extraction.
 */
package com.torralor.memelite;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torralor.memelite.StickerFragment.TileViewHolder;

import java.io.File;

public class StickerAdapter extends RecyclerView.Adapter<TileViewHolder> {
    public File stickerDir;
    String collection;
    Context context;

    public StickerAdapter(Context context, String collection) {
        this.context       = context;
        this.collection    = collection;

        updateDirectory();
    }

    @Override
    public int getItemCount() {
        return stickerDir.listFiles().length;
    }

    @Override
    public void onBindViewHolder(TileViewHolder holder, int position) {
        Context ctx = holder.pictureView.getContext();

        File path = ctx.getExternalFilesDir(null);
        this.stickerDir = new File(path + "/sticker/" + collection);

        // The listing can shrink between counting and binding, so a position past its end leaves
        // the tile unbound.
        if (stickerDir.listFiles().length <= position) return;
        Uri  imageUri = Uri.fromFile(stickerDir.listFiles()[position]);
        com.bumptech.glide.Glide.with(ctx).load(imageUri).into(holder.pictureView);
    }

    @Override
    public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder keeps the folder current at creation; a tap resolves its file against it by
        // position.
        return new TileViewHolder(LayoutInflater.from(parent.getContext()), parent, stickerDir);
    }

    /**
     * Points the adapter at the collection's sticker directory.
     */
    public void updateDirectory() {
        File path = context.getExternalFilesDir(null);
        this.stickerDir = new File(path + "/sticker/" + collection);
    }
}

/*
 * Handles a tap on a sticker tile: it reads the holder's adapter position and shares the file at
 * that index of the holder's folder. It prefers the "com.facebook.orca" package through the
 * Messenger SDK, falls back to an intent aimed at "com.facebook.mlite", and otherwise shows a
 * toast.
 */
package com.torralor.memelite;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

class TileClickListener implements View.OnClickListener {

    final StickerFragment.TileViewHolder holder;


    TileClickListener(StickerFragment.TileViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        Context ctx = view.getContext();

        // The position is read on each click, so it matches the tile's current place in the list.
        final int position = holder.getAdapterPosition();
        boolean facebookMessengerAppInstalled = StickerFragment.isPackageInstalled(StickerFragment.appContext, "com.facebook.orca");
        boolean facebookMessengerLiteInstalled = StickerFragment.isPackageInstalled(StickerFragment.appContext, "com.facebook.mlite");

        if (facebookMessengerAppInstalled){
            StickerFragment.shareToMessenger(holder.stickerDir, position, ctx, holder.titleView.getText().toString());
        } else if (facebookMessengerLiteInstalled){
            StickerFragment.shareViaIntent(holder.stickerDir, position, ctx, holder.titleView.getText().toString());
        } else {
            Toast.makeText(StickerFragment.appContext, "Please Install Facebook Messenger", Toast.LENGTH_LONG).show();
        }


    }
}

/*
 * Turns an audio file behind a URI into an output file and returns a Bundle whose "success" and
 * "mp3" flags report the outcome. From Jelly Bean on it delegates to MuudzDecoderJellyBean. On
 * older releases it can only copy files whose path ends in .mp3, and every other file fails.
 */
package com.daltefen.muudz;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MuudzDecoder {
    static final String TAG = "MuudzDecoder";

    /**
     * Copies the content behind inUri to OutFile in 64 KiB chunks. It returns false when an
     * IOException stops the copy.
     */
    protected static boolean copy(Context context, Uri inUri, File OutFile) {
        int len;
        // Try-with-resources closes both streams even when the copy fails.
        try (InputStream is = context.getContentResolver().openInputStream(inUri);
             FileOutputStream fos = new FileOutputStream(OutFile)) {
            byte[] buf = new byte[65536];
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            return false;
        }
        return true;
    }

    public static Bundle decode(Context context, Uri inUri, File OutFile) {

        Bundle bundle;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bundle = MuudzDecoderJellyBean.decode(context, inUri, OutFile);
        } else {
            bundle = new Bundle();
            // The check uses the path suffix alone: a/b.mp3 is copied, while a/b.ogg gets success
            // false.
            if (inUri.getPath().endsWith(".mp3")) {
                bundle.putBoolean("success", copy(context, inUri, OutFile));
                bundle.putBoolean("mp3", true);
            } else {
                bundle.putBoolean("success", false);
                bundle.putBoolean("mp3", false);
            }
        }

        return bundle;
    }
}

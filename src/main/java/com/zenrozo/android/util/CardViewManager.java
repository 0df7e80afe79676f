/*
 * Stores the chosen card's two sides under fixed file names in the app's private files folder, so
 * any instance built from any context sees the same files. isNeedUpdate reports whether either is
 * missing, update fills them from a choice answer's front and back URLs, and clear deletes both so
 * the next check calls for a fresh download.
 */
package com.zenrozo.android.util;

import android.content.Context;

import com.zenrozo.android.service.entity.Response;
import com.zenrozo.android.service.entity.ResponseItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Keeps the chosen card's front and back images as files in the app's files folder.
 */
public class CardViewManager {

    private final File frontFile;
    private final File backFile;

    public CardViewManager(Context context) {
        frontFile = new File(context.getFilesDir(), "card_front.png");
        backFile = new File(context.getFilesDir(), "card_back.png");
    }

    public File getFrontFile() {
        return frontFile;
    }

    public File getBackFile() {
        return backFile;
    }

    public boolean isNeedUpdate() {
        // True when either side is missing, so a cleared pair and a single deleted side both call
        // for update.
        return !frontFile.exists() || !backFile.exists();
    }

    /** Downloads the front and back images named by a choice answer. */
    public void update(Response response) throws IOException {
        if (!"OK".equals(response.getStatus())) {
            // A refusal becomes an IOException carrying the status, which ServiceTask then shows
            // as a service error.
            throw new IOException("Couldn't get the card: " + response.getStatus());
        }
        // Items with other keys are skipped, and a side whose key is absent keeps whatever file it
        // had before.
        for (ResponseItem item : response.getResponseList()) {
            if ("front".equals(item.getKey())) {
                download(item.getValue(), frontFile);
            } else if ("back".equals(item.getKey())) {
                download(item.getValue(), backFile);
            }
        }
    }

    public void clear() {
        frontFile.delete();
        backFile.delete();
    }

    private static void download(String url, File file) throws IOException {
        InputStream in = new URL(url).openStream();
        // FileOutputStream truncates an existing file, so each download replaces the previous
        // image.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and n can be smaller than the buffer, so only the
            // first n bytes are written.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}

/*
 * Finds the app's storage folder on external storage and copies data into files, reporting
 * failures as ZException with a message resource. getStorageRoot creates the folder on demand and
 * places a .nomedia marker in it. One copy method transfers between two Files through
 * FileChannels; the other streams an InputStream into a File through an 8 KB buffer.
 */
package com.galronor.android.library.photostudio.io;

import android.os.Environment;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * A couple of file management utility methods
 */

public class FileUtils {

    private static final String STORAGE_ROOT = "zps";

    static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getStorageRoot() throws ZException {
        File storageRoot = new File(getExternalStorageDir(), STORAGE_ROOT);
        // It throws only when the folder is missing and cannot be created; an existing folder is
        // returned unchanged.
        if (!storageRoot.exists() && !storageRoot.mkdirs())
            throw new ZException(R.string.de_write);
        // Android's media scanner skips folders that contain a .nomedia file, so temp copies kept
        // here stay out of gallery listings.
        File nomedia = new File(storageRoot, ".nomedia");
        try {
            nomedia.createNewFile();    // ignore failure
        } catch (IOException e) {
        }
        return storageRoot;
    }

    public static void copyFileContents(File src, File dest) throws ZException {
        FileChannel srcChannel = null, destChannel = null;
        try {
            FileInputStream fis = new FileInputStream(src);
            srcChannel = fis.getChannel();
            FileOutputStream fos = new FileOutputStream(dest);
            destChannel = fos.getChannel();
            // Copies from offset 0 up to the source's size at this moment; FileOutputStream has
            // already truncated dest, so any old content is replaced.
            srcChannel.transferTo(0, srcChannel.size(), destChannel);
        } catch (Exception e) {
            // Every failure, including a missing source or an unwritable destination, is reported
            // with the same copy/move message resource.
            throw new ZException(R.string.de_cpmv);
        } finally {
            if (srcChannel != null)
                try {
                    srcChannel.close();
                } catch (Exception e) {
                }
            if (destChannel != null)
                try {
                    destChannel.close();
                } catch (Exception e) {
                }
        }
    }

    public static void copyFileContents(InputStream input, File dest) throws ZException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(dest);
            final byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0)
                output.write(buffer, 0, read);
        } catch (Exception e) {
            throw new ZException(R.string.de_cpmv);
        } finally {
            // The stream passed in by the caller is closed here too, even on success, so callers
            // must not use it after the call.
            if (input != null)
                try {
                    input.close();
                } catch (Exception e) {
                }
            if (output != null)
                try {
                    output.close();
                } catch (Exception e) {
                }
        }
    }
}

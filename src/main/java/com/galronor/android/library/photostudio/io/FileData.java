/*
 * Describes a file or directory entry for image browsing. It holds a name, parent, timestamp,
 * directory and image flags, a backing file with the content and a thumb file for thumbnails, plus
 * download flags, image info and an orientation code. Subclasses define equality; SimpleFileData
 * uses one local File for both backing and thumb and compares entries by that File. fromUri
 * resolves a file or content URI to a local path, through the media store or else by copying the
 * stream into a shared temp file. fromPath then wraps an existing non-directory path in a
 * SimpleFileData.
 */
package com.galronor.android.library.photostudio.io;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.img.ImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains information about a file (or directory) and thumb file
 */

public abstract class FileData {

    public static class SimpleFileData extends FileData {

        public SimpleFileData(File file) {
            // Backing and thumb file are the same File, so thumbnail loads decode the full image.
            // The parent is null.
            super(null, file.getName(), file.isDirectory(), file.lastModified(), file, file);
        }

        @Override
        public boolean equals(FileData fileData) {
            if (fileData == null)
                return false;
            if (!(fileData instanceof SimpleFileData))
                return false;
            // Two entries whose backing files are both null count as equal; if only one is null,
            // they are not equal.
            if (backingFile == null)
                return fileData.backingFile == null;
            if (fileData.backingFile == null)
                return false;
            return backingFile.equals(fileData.backingFile);
        }

    }

    public FileData parent;
    public String name;
    protected File backingFile;
    public boolean isDir, isImage;
    public long timestamp;
    protected File thumbFile;
    public int pos;
    public int childCount;      // For directories
    public boolean downloadingThumb, downloadingFile;
    public ImageInfo info;

    /**
     * Codes 0 to 3 are quarter turns to the right, and adding 4 gives the flipped form of the same
     * turn, e.g. ORIENTATION_90_F = 1 + 4 = 5.
     */
    public static final int
            ORIENTATION_0 = 0,      // Normal orientation
            ORIENTATION_90 = 1,     // 90 degrees (rotated right)
            ORIENTATION_180 = 2,    // etc.
            ORIENTATION_270 = 3,
            ORIENTATION_0_F = 4,    // Normal orientation, flipped
            ORIENTATION_90_F = 5,
            ORIENTATION_180_F = 6,
            ORIENTATION_270_F = 7;
    public int orientation = ORIENTATION_0;

    public FileData(FileData parent, String name, boolean dir, long lastModified, File backingFile, File thumbFile) {
        this.parent = parent;
        this.name = name;
        this.isDir = dir;
        // Every non-directory entry starts out flagged as an image; the constructor does not
        // inspect the content.
        this.isImage = !dir;
        this.timestamp = lastModified;
        this.backingFile = backingFile;
        this.thumbFile = thumbFile;
    }

    /**
     * @return A flag indicating that the current FileData has no backing file.
     */
    public boolean isMissing() {
        return backingFile == null;
    }

    public Uri getUri() {
        return backingFile == null ? null : Uri.fromFile(backingFile);
    }

    public String getLocalPath() {
        return backingFile == null ? null : backingFile.getAbsolutePath();
    }

    /**
     * The parameter type is FileData, so this overloads rather than overrides Object.equals, and
     * hash-based collections and List.contains do not use it.
     */
    public abstract boolean equals(FileData fileData);

    public static SimpleFileData fromPath(String pathname) {
        if (pathname == null)
            return null;
        File file = new File(pathname);
        // A nonexistent path or a directory gives null, so only existing non-directory files
        // become entries.
        if (!file.exists() || file.isDirectory())
            return null;
        return new SimpleFileData(file);
    }

    public static FileData fromUri(Uri uri) {
        if (uri == null)
            return null;
        String pathname = null;
        // Schemes other than file and content leave pathname null, which makes fromPath return
        // null.
        if ("file".equals(uri.getScheme())) {
            pathname = uri.getPath();
        }
        else if ("content".equals(uri.getScheme())) {

            // Try to retrieve local path from the media store
            try {
                // Any failure of the media store lookup is swallowed, and control falls through to
                // the copy below.
                pathname = getPathFromGallery(uri);
            } catch (Throwable e) {
            }

            // Pathname not found or file not readable? Copy remote file locally!
            if (pathname == null || !new File(pathname).canRead()) {
                pathname = getPathFromTmp(uri);
            }
        }
        return fromPath(pathname);
    }

    private static String getPathFromGallery(Uri uri) {
        final ContentResolver resolver = Globals.ctx.getContentResolver();
        final String pathField = MediaStore.Images.ImageColumns.DATA;
        final String[] projection = {pathField};
        // Only the DATA column is requested; the first row's value is taken as the local path.
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        String result = cursor.getString(0);
        cursor.close();
        // An empty path is treated as not found.
        if (result.isEmpty())
            result = null;
        return result;
    }

    private static String getPathFromTmp(Uri uri) {
        InputStream input = null;
        OutputStream output = null;
        String pathname;
        try {
            input = Globals.ctx.getContentResolver().openInputStream(uri);
            File dir = new File(FileUtils.getStorageRoot(), "tmp");
            dir.mkdirs();  // make sure it's there
            // Every content URI is copied to this same file name, so a later fromUri call
            // overwrites the previous copy.
            File file = new File(dir, "content_uri");
            pathname = file.getAbsolutePath();
            // Because the path is reused, a cached image stored under it would show the old
            // content, so it is dropped before the file is rewritten.
            Globals.imageCache.invalidate(pathname);  // invalidate, we're not unique
            output = new FileOutputStream(file);
            final byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0)
                output.write(buffer, 0, read);
        } catch (Exception e) {
            // On any failure, including getStorageRoot throwing, the result is null and fromUri
            // returns null. A partly written file may remain on disk.
            pathname = null;
        } finally {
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
        return pathname;
    }

    /** Returns a shareable URI; none by default */
    public String getShareUri() {
        return null;
    }


}

/*
 * Keeps decoded images in an LRU map keyed by absolute path, bounded by total bitmap bytes rather
 * than by entry count, with 8 MB as the default limit. An instance built for thumbnails keys
 * entries by a FileData's thumb file; otherwise it keys them by the backing file. The same choice
 * applies to put, get and the FileData form of invalidate, so an entry must be looked up through
 * the same kind of cache that stored it.
 */
package com.galronor.android.library.photostudio.io;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.galronor.android.library.photostudio.img.BitmapMemory;

import java.io.File;

public class ImageCache {

    private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 8;  // max 8MB
    public static Drawable thumbDownloading;
    public static Drawable thumbLoading;
    public static Drawable thumbDir;
    public static Drawable thumbDirEmpty;
    public static Drawable thumbError;

    private boolean forThumbs = false;
    private LruCache<String, ImageDrawable> lruCache;

    public ImageCache(boolean forThumbs, int maxCacheSize) {
        this.forThumbs = forThumbs;
        lruCache = new LruCache<String, ImageDrawable>(maxCacheSize) {
            @Override
            protected int sizeOf(String key, ImageDrawable value) {
                // Each entry weighs its bitmap's byte count; e.g. a 200x200 ARGB_8888 thumbnail
                // counts 200*200*4 = 160,000 bytes against the limit.
                return value.getBitmap().getByteCount();
            }
        };
    }

    public ImageCache(boolean forThumbs) {
        this(forThumbs, DEFAULT_CACHE_SIZE);
    }

    public void put(FileData file, ImageDrawable bmd) {
        BitmapMemory.sub(bmd.getBitmap().getByteCount(), "ImageCache.put()");
        // put needs the selected File to be non-null, whereas get and invalidate return early when
        // it is null.
        lruCache.put(forThumbs ? file.thumbFile.getAbsolutePath() : file.backingFile.getAbsolutePath(), bmd);
    }

    public ImageDrawable get(FileData file) {
        File bmf = forThumbs ? file.thumbFile : file.backingFile;
        if (bmf == null)
            return null;
        String pathname = bmf.getAbsolutePath();
        return lruCache.get(pathname);
    }

    void invalidate(FileData file) {
        File bmf = forThumbs ? file.thumbFile : file.backingFile;
        if (bmf == null)
            return;
        String pathname = bmf.getAbsolutePath();
        lruCache.remove(pathname);
    }

    void invalidate(File file) {
        lruCache.remove(file.getAbsolutePath());
    }

    /**
     * This string form lets callers drop an entry by path alone, as FileData does before
     * overwriting its temp copy.
     */
    public void invalidate(String pathname) {
        lruCache.remove(pathname);
    }


}

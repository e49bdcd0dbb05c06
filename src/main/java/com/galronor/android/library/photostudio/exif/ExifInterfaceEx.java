/*
 * Keeps a small fixed set of EXIF tags for one image between reading and writing. readExif loads
 * the known tags from a file into an ordered map keyed by packed tag id. Callers inspect them and
 * build and set replacements; writeExif then encodes a bitmap to JPEG and copies the held tags
 * into it, or forceRewriteExif copies them into an existing file. Only tags listed in TAGS are
 * ever read or written.
 */
package com.galronor.android.library.photostudio.exif;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the EXIF tags the image code uses. The file work is done by the framework's
 * android.media.ExifInterface; this class keeps the tags by id between reading and writing.
 */
public class ExifInterfaceEx {
	/**
	 * Puts the IFD in the high 16 bits and the tag in the low 16, so ids from different IFDs
	 * cannot collide; for example, IFD 2 with tag 0x829A gives 0x2829A.
	 */
	private static int id(int ifd, int tag) {
		return (ifd << 16) | tag;
	}

	public static final int TAG_MAKE = id(IfdId.TYPE_IFD_0, 0x010F);
	public static final int TAG_MODEL = id(IfdId.TYPE_IFD_0, 0x0110);
	public static final int TAG_ORIENTATION = id(IfdId.TYPE_IFD_0, 0x0112);
	public static final int TAG_SOFTWARE = id(IfdId.TYPE_IFD_0, 0x0131);
	public static final int TAG_DATE_TIME = id(IfdId.TYPE_IFD_0, 0x0132);
	public static final int TAG_EXPOSURE_TIME = id(IfdId.TYPE_IFD_EXIF, 0x829A);
	public static final int TAG_F_NUMBER = id(IfdId.TYPE_IFD_EXIF, 0x829D);
	public static final int TAG_ISO_SPEED_RATINGS = id(IfdId.TYPE_IFD_EXIF, 0x8827);
	public static final int TAG_DATE_TIME_ORIGINAL = id(IfdId.TYPE_IFD_EXIF, 0x9003);
	public static final int TAG_DATE_TIME_DIGITIZED = id(IfdId.TYPE_IFD_EXIF, 0x9004);
	public static final int TAG_FOCAL_LENGTH = id(IfdId.TYPE_IFD_EXIF, 0x920A);

	/** Tag id, then the framework's name of the tag and its data type. */
	private static final Object[][] TAGS = {
			{TAG_MAKE, ExifInterface.TAG_MAKE, ExifTag.TYPE_ASCII},
			{TAG_MODEL, ExifInterface.TAG_MODEL, ExifTag.TYPE_ASCII},
			{TAG_ORIENTATION, ExifInterface.TAG_ORIENTATION, ExifTag.TYPE_UNSIGNED_SHORT},
			{TAG_SOFTWARE, ExifInterface.TAG_SOFTWARE, ExifTag.TYPE_ASCII},
			{TAG_DATE_TIME, ExifInterface.TAG_DATETIME, ExifTag.TYPE_ASCII},
			{TAG_EXPOSURE_TIME, ExifInterface.TAG_EXPOSURE_TIME, ExifTag.TYPE_UNSIGNED_RATIONAL},
			{TAG_F_NUMBER, ExifInterface.TAG_F_NUMBER, ExifTag.TYPE_UNSIGNED_RATIONAL},
			{TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifTag.TYPE_UNSIGNED_SHORT},
			{TAG_DATE_TIME_ORIGINAL, ExifInterface.TAG_DATETIME_ORIGINAL, ExifTag.TYPE_ASCII},
			{TAG_DATE_TIME_DIGITIZED, ExifInterface.TAG_DATETIME_DIGITIZED, ExifTag.TYPE_ASCII},
			{TAG_FOCAL_LENGTH, ExifInterface.TAG_FOCAL_LENGTH, ExifTag.TYPE_UNSIGNED_RATIONAL},
	};

	/**
	 * Insertion-ordered, so getAllTags lists read tags in TAGS order, and replacing a tag through
	 * setTag keeps its position.
	 */
	private final Map<Integer, ExifTag> mTags = new LinkedHashMap<>();
	private ExifInterface mExif;

	/**
	 * Reads the tags of a file. A file that holds none of them throws, as a file without EXIF.
	 */
	public void readExif(String path) throws IOException {
		// State is cleared before reading, so a failed read leaves no tags and no thumbnail source
		// from an earlier file.
		mTags.clear();
		mExif = null;
		ExifInterface exif = new ExifInterface(path);
		for (Object[] t : TAGS) {
			// Values come back as the framework's strings; the casts below need each type constant
			// in TAGS to box as a Short.
			String value = exif.getAttribute((String) t[1]);
			// The framework reports orientation 0 (undefined) for a file without the tag
			if (value != null && !(t[0].equals(TAG_ORIENTATION) && value.equals("0")))
				mTags.put((Integer) t[0], new ExifTag((Integer) t[0], (Short) t[2], value));
		}
		if (mTags.isEmpty())
			throw new IOException("No EXIF in " + path);
		mExif = exif;
	}

	public List<ExifTag> getAllTags() {
		// Returns null, not an empty list, when nothing is held; otherwise a new copy each time.
		return mTags.isEmpty() ? null : new ArrayList<>(mTags.values());
	}

	public ExifTag getTag(int tagId) {
		return mTags.get(tagId);
	}

	/**
	 * A new tag, or null when the id is unknown or the value does not fit the tag's type.
	 */
	public ExifTag buildTag(int tagId, Object value) {
		for (Object[] t : TAGS) {
			if ((Integer) t[0] != tagId)
				continue;
			// Starts with an empty value that setValue then replaces; only Integer and String
			// values are tried, so any other type gives null.
			ExifTag tag = new ExifTag(tagId, (Short) t[2], "");
			boolean ok = value instanceof Integer ? tag.setValue((Integer) value)
					: value instanceof String && tag.setValue((String) value);
			return ok ? tag : null;
		}
		return null;
	}

	public ExifTag setTag(ExifTag tag) {
		// Returns the tag it replaced, or null.
		return mTags.put(tag.getTagId(), tag);
	}

	/**
	 * The thumbnail of the file last read, or null.
	 */
	public Bitmap getThumbnailBitmap() {
		return mExif == null ? null : mExif.getThumbnailBitmap();
	}

	public void clearThumbnail() {
		// The framework writes no thumbnail, so none is kept to write.
	}

	/**
	 * The framework cannot write a thumbnail: the files written keep none.
	 */
	public boolean setCompressedThumbnail(Bitmap thumbnail) {
		return false;
	}

	/**
	 * Writes the bitmap as a JPEG with the tags held.
	 */
	public void writeExif(Bitmap bitmap, String path, int quality) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
				throw new IOException("Cannot encode " + path);
		} finally {
			out.close();
		}
		// The fresh JPEG carries none of the tags, so every held tag is written into it.
		forceRewriteExif(path);
	}

	/**
	 * Writes the tags held into the EXIF of an existing JPEG.
	 */
	public void forceRewriteExif(String path) throws IOException {
		ExifInterface exif = new ExifInterface(path);
		for (Object[] t : TAGS) {
			ExifTag tag = mTags.get((Integer) t[0]);
			// Tags not held leave the file's own value as it is.
			if (tag != null)
				exif.setAttribute((String) t[1], tag.forceGetValueAsString());
		}
		// saveAttributes rewrites the whole file in place.
		exif.saveAttributes();
	}
}

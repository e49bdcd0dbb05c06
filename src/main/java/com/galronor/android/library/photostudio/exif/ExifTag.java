/*
 * Holds one EXIF tag's id, data type and value text, and converts that text on demand. The setters
 * accept a value only when it matches the tag's data type and return false otherwise. The getters
 * read only the first comma-separated entry and fall back to a default when it does not parse.
 */
package com.galronor.android.library.photostudio.exif;

/**
 * One EXIF tag: its id (IFD in the high 16 bits, TIFF tag in the low 16 bits), its data type and
 * its value, kept in the text form android.media.ExifInterface reads and writes.
 */
public class ExifTag {
	public static final short TYPE_UNSIGNED_SHORT = 3;
	public static final short TYPE_ASCII = 2;
	public static final short TYPE_UNSIGNED_RATIONAL = 5;

	private final int mTagId;
	private final short mDataType;
	private String mValue;

	ExifTag(int tagId, short dataType, String value) {
		mTagId = tagId;
		mDataType = dataType;
		mValue = value;
	}

	public int getTagId() {
		return mTagId;
	}

	public short getDataType() {
		return mDataType;
	}

	/**
	 * Only unsigned-short tags take an int; the value is stored as its decimal text.
	 */
	public boolean setValue(int value) {
		if (mDataType != TYPE_UNSIGNED_SHORT)
			return false;
		mValue = Integer.toString(value);
		return true;
	}

	public boolean setValue(String value) {
		if (mDataType != TYPE_ASCII || value == null)
			return false;
		mValue = value;
		return true;
	}

	/**
	 * The text of the value; several values are separated by commas.
	 */
	public String forceGetValueAsString() {
		return mValue;
	}

	/**
	 * The first value as an integer, or the default when it is not one.
	 */
	public int getValueAsInt(int defaultValue) {
		try {
			// A decimal entry is truncated, so "2.8" gives 2; an empty value fails to parse and
			// gives the default.
			return (int) Double.parseDouble(first());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The first value as a fraction, or defaultValue/1 when it is not a number.
	 */
	public Rational getValueAsRational(long defaultValue) {
		String[] parts = first().split("/");
		try {
			// An entry such as "1/250" becomes 1/250; a decimal such as "0.008" takes the other
			// path and becomes 8000/1000000.
			if (parts.length == 2)
				return new Rational(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()));
			// The framework gives the F number and the exposure time as decimals
			return new Rational(Math.round(Double.parseDouble(parts[0]) * 1000000), 1000000);
		}
		catch (NumberFormatException e) {
			// the default below
		}
		return new Rational(defaultValue, 1);
	}

	private String first() {
		return mValue.split(",")[0].trim();
	}
}

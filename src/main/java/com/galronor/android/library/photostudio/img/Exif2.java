/*
 * Reads a picture file's EXIF tags through the platform ExifInterface into raw string fields,
 * derives display strings such as "f/2.8", "1/60" or "Nokia Lumia 1020" from them, and can write
 * the raw values plus any extra tags back to a file. load must run before the display fields or
 * the thumbnail hold anything, and it also runs the two helper readers on the same file. The raw
 * fields are the state shared by load, setOrientation and save, and unload returns the object to
 * its never-loaded state. Saving pixels together with EXIF goes wholly through mExifEx.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.exif.ExifInterfaceEx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Exif2 {
    /**
     * Null until load succeeds and again after unload; hasExif and getThumbnail test it to tell a
     * loaded object from an empty one.
     */
    private ExifInterface mExif;
    private ExifInterfaceEx mExifInterfaceEx = new ExifInterfaceEx();
    private ExifEx mExifEx = new ExifEx();

    /**
     * Raw tag values as the platform returns them, each null when the tag is absent or was not
     * read; save writes back only the non-null ones.
     */
    private String mExifAperture, mExifExposureTime, mExifIso, mExifFocalLength;
    private String mExifDatetime, mExifModel, mExifOrientation, mExifWhiteBalance;
    private String mExifGpsAltitude, mExifGpsAltitudeRef, mExifGpsDateStamp, mExifGpsTimestamp;
    private String mExifGpsProcessingMethod, mExifMake, mExifGpsLatitude, mExifGpsLatitudeRef;
    private String mExifGpsLongitude, mExifGpsLongitudeRef, mExifFlash;

    /**
     * Display values derived in load from the raw fields; each is null, or orientation is 0, when
     * the source tag is missing or its text cannot be parsed.
     */
    public String mAperture, mExposureTime, mIso, mFocalLength, mDatetime, mModel;
    public int mOrientation;

    /**
     * Extra tags queued by setAttribute; save writes them after the fixed tags, and both load and
     * unload discard them.
     */
    private Map<String, String> mAttributes = new HashMap<String, String>();
    /**
     * Shared instance on which this class never calls load, so hasExif reports false for it.
     */
    public static final Exif2 emptyExif = new Exif2();

    static String TAG_SOFTWARE = "Software", TAG_DATETIME = "DateTime";
    static String VALUE_SOFTWARE = "Zoner Photo Studio for Android"; 

    static int EXIF21_THUMBNAIL_WIDTH = 160, EXIF21_THUMBNAIL_HEIGHT = 120;

    public boolean hasExif() { return mExif != null; }

    public void load(String filename) throws ZImgException {
        try {
            // The three readers run in this order on the same path; an IOException from any of
            // them becomes a file-not-found ZImgException, and none of the tag fields below are
            // updated.
            mExif = new ExifInterface(filename);
            mExifInterfaceEx.readExif(filename);
            mExifEx.load(filename);
        } catch (IOException e) {
            throw new ZImgException(R.string.zx_filenotfound, "ZExif.load("+filename+") => new ExifInterface()");
        }

        // Each tag group is read only on API levels where its ExifInterface constant exists; on an
        // older device the fields of that group are not assigned here.
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= 11) {
            mExifAperture = mExif.getAttribute(ExifInterface.TAG_F_NUMBER);
            mExifExposureTime = mExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            mExifIso = mExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
        }
        if (apiLevel >= 9) {
            mExifGpsAltitude = mExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
            mExifGpsAltitudeRef = mExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
        }
        if (apiLevel >= 8) {
            mExifFocalLength = mExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            mExifGpsDateStamp = mExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            mExifGpsProcessingMethod = mExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            mExifGpsTimestamp = mExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        }
        mExifDatetime = mExif.getAttribute(ExifInterface.TAG_DATETIME);
        mExifFlash = mExif.getAttribute(ExifInterface.TAG_FLASH);
        mExifGpsLatitude = mExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        mExifGpsLatitudeRef = mExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        mExifGpsLongitude = mExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        mExifGpsLongitudeRef = mExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        mExifMake = mExif.getAttribute(ExifInterface.TAG_MAKE);
        mExifModel = mExif.getAttribute(ExifInterface.TAG_MODEL);
        mExifOrientation = mExif.getAttribute(ExifInterface.TAG_ORIENTATION);
        mExifWhiteBalance = mExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);

        // get user-visible strings and store them in Exif2 fields

        if (mExifAperture!=null) mExifAperture = mExifAperture.trim();
        if (mExifExposureTime!=null) mExifExposureTime = mExifExposureTime.trim();
        if (mExifIso!=null) mExifIso = mExifIso.trim();
        if (mExifFocalLength!=null) mExifFocalLength = mExifFocalLength.trim();
        if (mExifDatetime!=null) mExifDatetime = mExifDatetime.trim();
        if (mExifModel!=null) mExifModel = mExifModel.trim();
        if (mExifMake!=null) mExifMake = mExifMake.trim();
        if (mExifOrientation!=null) mExifOrientation = mExifOrientation.trim();

        // The getters read the trimmed fields, so trimming must come first; only these eight raw
        // fields are trimmed, while flash, white balance and the GPS values stay as read.
        mAperture = getAperture();
        mExposureTime = getExposureTime();
        mIso = getIso();
        mFocalLength = getFocalLength();
        mDatetime = getDatetime();
        mModel = getModel();
        mOrientation = getOrientation();

        // Drops tags queued by setAttribute before this load, so a later save does not write them.
        mAttributes.clear();
    }

    public void unload() {
        // Restores the never-loaded state: hasExif turns false, every raw and display field is
        // null and orientation is 0.
        mExif = null;
        mExifAperture = null; mExifDatetime = null; mExifExposureTime = null; mExifFlash = null;
        mExifFocalLength = null; mExifGpsAltitude = null; mExifGpsAltitudeRef = null; mExifGpsDateStamp = null;
        mExifGpsLatitude = null; mExifGpsLatitudeRef = null; mExifGpsLongitude = null; mExifGpsLongitudeRef = null;
        mExifGpsProcessingMethod = null; mExifGpsTimestamp = null; mExifIso = null; mExifMake = null;
        mExifModel = null; mExifOrientation = null; mExifWhiteBalance = null;

        mAperture = null; mExposureTime = null; mIso = null; mFocalLength = null;
        mDatetime = null; mModel = null; mOrientation = 0;

        mAttributes.clear();
    }

    /**
     * Opens the file already at filename and overwrites only tags whose cached value is non-null;
     * tags left null keep whatever the file already holds.
     */
    public void save(String filename) throws ZImgException {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filename);
        } catch (IOException e) {
            throw new ZImgException(R.string.zx_filenotfound, "Exif.save("+filename+") => new ExifInterface()");
        }

        // Uses the same API-level gates as load, so a tag is written only where its constant
        // exists.
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= 11) {
            if (mExifAperture!=null) exif.setAttribute(ExifInterface.TAG_F_NUMBER, mExifAperture);
            if (mExifExposureTime!=null) exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, mExifExposureTime);
            if (mExifIso!=null) exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, mExifIso);
        }

        if (apiLevel >= 9) {
            if (mExifGpsAltitude!=null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, mExifGpsAltitude);
            if (mExifGpsAltitudeRef!=null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, mExifGpsAltitudeRef);
        }

        if (apiLevel >= 8) {
            if (mExifFocalLength!=null) exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, mExifFocalLength);
            if (mExifGpsDateStamp!=null) exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, mExifGpsDateStamp);
            if (mExifGpsProcessingMethod!=null) exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, mExifGpsProcessingMethod);
            if (mExifGpsTimestamp!=null) exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, mExifGpsTimestamp);
        }
        if (mExifDatetime!=null) exif.setAttribute(ExifInterface.TAG_DATETIME, mExifDatetime);

        if (mExifFlash!=null) exif.setAttribute(ExifInterface.TAG_FLASH, mExifFlash);
        if (mExifGpsLatitude!=null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, mExifGpsLatitude);
        if (mExifGpsLatitudeRef!=null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mExifGpsLatitudeRef);
        if (mExifGpsLongitude!=null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, mExifGpsLongitude);
        if (mExifGpsLongitudeRef!=null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mExifGpsLongitudeRef);
        if (mExifMake!=null) exif.setAttribute(ExifInterface.TAG_MAKE, mExifMake);
        if (mExifModel!=null) exif.setAttribute(ExifInterface.TAG_MODEL, mExifModel);
        if (mExifOrientation!=null) exif.setAttribute(ExifInterface.TAG_ORIENTATION, mExifOrientation);
        if (mExifWhiteBalance!=null) exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, mExifWhiteBalance);

        // Queued tags are set after the fixed ones, so a queued value for the same tag name
        // replaces the loaded one.
        for (String tag : mAttributes.keySet()) {
            exif.setAttribute(tag, mAttributes.get(tag));
        }

        try {
            // Nothing reaches the file before this call; a failure here gives an illegal-state
            // ZImgException rather than file-not-found.
            exif.saveAttributes();
        } catch (IOException e) {
            throw new ZImgException(R.string.zx_illegalstate, "Exif.save("+filename+") => exif.saveAttributes()");
        }
    }

    public void save(Bitmap origins, String filename, int quality) throws ZImgException {
        // Delegates entirely to mExifEx, which was given the source path during load.
        mExifEx.save(origins, filename, quality);
    }

    public Bitmap getThumbnail() {
        // Returns null when nothing is loaded or the file has no embedded thumbnail.
        if (mExif==null) return null;
        byte[] thumbData = mExif.hasThumbnail() ? mExif.getThumbnail() : null;
        if (thumbData==null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decodes the embedded bytes into a 32-bit ARGB bitmap; BitmapFactory returns null when
        // the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
    }

    // f/2.8
    private String getAperture() {
        if (mExifAperture==null) return null;
        // Prefixes the raw F-number unchanged, so "2.8" becomes "f/2.8".
        return "f/"+mExifAperture;
    }

    // 1/60
    private String getExposureTime() {
        if (mExifExposureTime==null) return null;
        // Parses the raw value as a number of seconds; text that does not parse yields null.
        float exposureTime = 0;
        try {
            exposureTime = Float.parseFloat(mExifExposureTime);
        } catch (NumberFormatException e) { return null; }

        // Times under a second become a reciprocal rounded to the nearest whole denominator, e.g.
        // 0.016666668 gives 59.99… which rounds to "1/60"; a second or more prints as a float, so
        // 2.0 stays "2.0".
        if (exposureTime < 1.0f) {
            return "1/"+Integer.toString(Math.round(1.0f/exposureTime));
        } else {
            return Float.toString(exposureTime);
        }
    }

    // 400   
    private String getIso() {
        // Returns the trimmed ISO text as read, e.g. "400".
        if (mExifIso==null) return null;
        return mExifIso;
    }

    // 25.0
    private String getFocalLength() {
        if (mExifFocalLength==null) return null;
        // Expects a rational "numerator/denominator" such as "250/10", which divides to 25.0 and
        // prints as "25.0".
        String[] focalLengthParts = mExifFocalLength.split("/");
        float focalLength = 0, focalLengthDenom = 0;
        try {
            if (focalLengthParts[0]!=null) {
                focalLength = Float.parseFloat(focalLengthParts[0]);
            }
            if (focalLengthParts[1]!=null) {
                focalLengthDenom = Float.parseFloat(focalLengthParts[1]);
            } else {
                focalLengthDenom = 1.0f;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        // A zero result counts as no focal length; Locale.ENGLISH keeps the decimal separator a
        // dot whatever the device locale.
        float focalLengthFrac = focalLength/focalLengthDenom;
        if (focalLengthFrac==0) return null;
        return String.format(Locale.ENGLISH, "%.1f", focalLengthFrac);
    }

    // 2008-08-03 18:12:24
    private String getDatetime() {
        if (mExifDatetime==null) return null;
        String exifDateTimeStr = null;

        // EXIF gives "2011:07:12 09:00:54"; a value without a space is returned unchanged, and any
        // tokens after the second are dropped.
        String[] exifDateTimes = mExifDatetime.split(" ");
        if (exifDateTimes.length<2) return mExifDatetime;

        String exifDate = exifDateTimes[0]; // "2011:07:12"
        String exifTime = exifDateTimes[1]; // "09:00:54"

        // Only the date half has its colons turned into dashes, giving "2011-07-12 09:00:54"; the
        // time keeps its colons.
        exifDate = exifDate.replace(":", "-"); // "2011-07-12"
        exifDateTimeStr = exifDate+" "+exifTime;

        return exifDateTimeStr;
    }

    // Lumia 1020
    private String getModel() {
        if (mExifModel==null) return null;

        String modelStr = mExifModel;
        if (mExifMake!=null) {
            // Only the first word of Make is compared, so "NIKON CORPORATION" is reduced to
            // "NIKON".
            String exifMakeStr = mExifMake.split(" ")[0];    // ie. Nokia, NIKON
            int lenModelTest = mExifModel.length(), lenMakeTest = exifMakeStr.length();

            // A model shorter than the make word cannot start with it, and this branch keeps
            // substring from running past the model's end; e.g. Make "Nokia" with Model "X" gives
            // "Nokia X".
            if (lenModelTest < lenMakeTest) {
                modelStr = exifMakeStr+" "+modelStr;
            } else {
                // check already, that Model string doesn't contain Make prefix
                String subModel = mExifModel.substring(0, lenMakeTest);
                // Model "NIKON D90" already begins with "NIKON" and stays as is, while Model
                // "Lumia 1020" with Make "Nokia" becomes "Nokia Lumia 1020"; the comparison is
                // case-sensitive.
                if (!exifMakeStr.equals(subModel)) modelStr = exifMakeStr+" "+modelStr;
            }
        }

        return modelStr;
    }

    private int getOrientation() {
        // Parses the trimmed raw orientation tag with Integer.parseInt. A missing tag gives 0.
        if (mExifOrientation==null) return 0;
        return Integer.parseInt(mExifOrientation);
    }

    public void setOrientation(int orientation) {
        // Keeps the raw field in step so a later save writes the new orientation, e.g. 6 is stored
        // as "6".
        mOrientation = orientation;
        mExifOrientation = Integer.toString(mOrientation);
    }

    public void setAttribute(String tagName, String tagValue) {
        // A repeated tag name replaces the earlier queued value; the value reaches the file only
        // on the next save(String) and is lost if load or unload runs first.
        mAttributes.put(tagName, tagValue);
    }
}

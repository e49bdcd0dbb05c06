/*
 * Reads selected EXIF fields of an image file through ExifInterfaceEx, turns them into display
 * strings, and writes EXIF back with a new thumbnail and timestamps. load reads the file and
 * caches the tag list, which hasExif tests. It also fills both the private ExifTag fields and the
 * public string fields. The setters reuse those cached tags, so after load they update a tag in
 * place, while on a fresh instance they build new ones. save either rewrites an existing EXIF
 * block in place or, when none was loaded, decodes the image and re-encodes it with new EXIF;
 * unload clears the cached state.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.exif.ExifInterfaceEx;
import com.galronor.android.library.photostudio.exif.ExifTag;
import com.galronor.android.library.photostudio.exif.Rational;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Obal nad ExifInterfaceEx, který načítá a zapisuje vybrané EXIF údaje
 * a generuje náhled.
 */

public class ExifEx {
  /***************************************************************************/
  /*
  Konstanty
   */

  static int EXIF21_THUMBNAIL_WIDTH = 160;
  static int EXIF21_THUMBNAIL_HEIGHT = 120;

  static String VALUE_SOFTWARE = "Zoner Photo Studio for Android";


  /***************************************************************************/
  /*
  Proměnné
   */

  public static final ExifEx emptyExif = new ExifEx();


  /***************************************************************************/
  /*
  Stav
   */

  private List<ExifTag> mTags = null;

  /**
   * Tags cached by the private getters during load and reused by the setters, so a later set
   * updates the existing tag instead of building another one.
   */
  private ExifTag mTagAperture = null;
  private ExifTag mTagExposureTime = null;
  private ExifTag mTagIso = null;
  private ExifTag mTagFocalLength = null;

  private ExifTag mTagDatetime = null;
  private ExifTag mTagDatetimeOriginal = null;
  private ExifTag mTagDatetimeDigitized = null;
  private ExifTag mTagMake = null;
  private ExifTag mTagModel = null;

  private ExifTag mTagOrientation = null;

  /**
   * Display strings derived in load; null means the tag was missing or, for rational values,
   * evaluated to zero.
   */
  public String mAperture = null;
  public String mExposureTime = null;
  public String mIso = null;
  public String mFocalLength = null;

  public String mDatetime = null;
  public String mDatetimeOriginal = null;
  public String mDatetimeDigitized = null;
  public String mMake = null;
  public String mModel = null;

  /**
   * EXIF orientation as read by load, 0 when the tag is absent.
   */
  public int mOrientation = 0;



  /***************************************************************************/
  /*
  Instance
   */

  private ExifInterfaceEx mExifInterface = new ExifInterfaceEx();



  /***************************************************************************/
  /*
  Veřejné metody
   */

  public boolean hasExif()
  {
    return mTags != null;
  }

  /**
   * Only the cached tags and strings are cleared and mTags is emptied before being dropped; the
   * ExifInterfaceEx field itself is left as it is.
   */
  public void unload()
  {
    mTagAperture = null;
    mTagDatetime = null;
    mTagDatetimeOriginal = null;
    mTagDatetimeDigitized = null;
    mTagExposureTime = null;
    mTagFocalLength = null;
    mTagIso = null;
    mTagMake = null;
    mTagModel = null;
    mTagOrientation = null;

    mAperture = null;
    mExposureTime = null;
    mIso = null;
    mFocalLength = null;

    mDatetime = null;
    mDatetimeOriginal = null;
    mDatetimeDigitized = null;
    mModel = null;
    mOrientation = 0;
    if(mTags != null)
    {
      mTags.clear();
      mTags = null;
    }
  }


  /**
   * Tato metoda načítá Exif do svého vnitřního stavu
   */
  public void load(String a_sFilePath)
      throws ZImgException
  {
    try
    {
      // Any IOException from reading is reported as file-not-found, and the fields below keep
      // their previous values.
      mExifInterface.readExif(a_sFilePath);
    }
    catch(IOException x)
    {
      throw new ZImgException(R.string.zx_filenotfound,"ZExif.load("+a_sFilePath+") => new ExifInterface()");
    }
    // Each getter below also stores the tag it found, so the setters can later update that same
    // tag.
    mTags = mExifInterface.getAllTags();
    mAperture = getAperture();
    mExposureTime = getExposureTime();
    mIso = getIso();

    mFocalLength = getFocalLength();
    mDatetime = getDatetime();
    mDatetimeOriginal = getDatatimeOriginal();
    mDatetimeDigitized = getDatatimeDigitized();

    mModel = getModel();
    mOrientation = getOrientation();
  }


  /**
   * Zapisuje zadaný Exif do daného souboru
   */
  public void save(String a_sFilePath)
      throws ZImgException
  {
    // Taken before the timestamp and software setters run; those add tags to the interface but do
    // not change mTags.
    boolean  bOldExif = hasExif();

    // Nastavení dat a softwaru
    SimpleDateFormat oSdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
    // DateTime is set to now in the EXIF layout yyyy:MM:dd HH:mm:ss, formatted with an English
    // locale so digits and separators do not follow the device locale.
    setDatetime(oSdf.format(new Date(System.currentTimeMillis())));
    setSoftware(Exif.VALUE_SOFTWARE);

    if(bOldExif == true) // stávající exif se přepíše na místě
    {
      try
      {
        // Rewrites only the EXIF block of the existing file; a write failure becomes an
        // illegal-state error and the image is not re-encoded.
        mExifInterface.forceRewriteExif(a_sFilePath);
      }
      catch(IOException x)
      {
        // Nezle pracovat dál
        throw new ZImgException(R.string.zx_illegalstate,"ExifEx.save(" + a_sFilePath +
            ") => ExifInterfaceEx.forceRewriteExif()");
      }
    }
    else // exif neexistuje, zapíše se nový spolu s obrázkem
    {
      // With no loaded EXIF the file has to be decoded and written again with its EXIF, which is
      // why the whole image is loaded here.
      Bitmap oSrc = ImageFactory.load(a_sFilePath);
      // Datum a čas vzniku se v tomto případě bere
      // z data poslední modifikace souboru.

      SimpleDateFormat oSdf2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
      // File.lastModified gives milliseconds since the epoch, or 0 if the file cannot be read, and
      // SimpleDateFormat.format accepts that long as a Number.
      long lLastModified = (new File(a_sFilePath)).lastModified();
      setDatetimeOriginal(oSdf2.format(lLastModified));
      try
      {
        // The bitmap overload rebuilds the thumbnail from the decoded image and sets DateTime and
        // software again before writing at quality 90.
        save(oSrc, a_sFilePath, 90);
      }
      finally
      {
        // The decoded bitmap is released through BitmapMemory even when writing throws.
        BitmapMemory.free(oSrc, "ExifEx.save()");
      }
    }
  }


  /**
   * Zapisuje Exif a danou bitmapu do daného souboru
   */
  public void save(Bitmap a_oSrc, String a_sFilePath, int a_iQuality)
    throws ZImgException
  {
    // The old thumbnail is cleared first, so when setThumbnail skips a source narrower than the
    // thumbnail box, the written EXIF carries no thumbnail.
    mExifInterface.clearThumbnail();

    setThumbnail(a_oSrc); // nastaví náhled

    // Nastavení dat a softwaru
    SimpleDateFormat oSdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
    setDatetime(oSdf.format(new Date(System.currentTimeMillis())));
    setSoftware(Exif.VALUE_SOFTWARE);

    try
    {
      // Writes the bitmap at the given quality together with the tags currently set on the
      // interface; IO and argument errors map to different ZImgException messages.
      mExifInterface.writeExif(a_oSrc, a_sFilePath, a_iQuality);
    }
    catch(IOException x)
    {
      // Nezle pracovat dál
      throw new ZImgException(R.string.zx_illegalstate, "ExifEx.save(" + a_sFilePath +
            ") => ExifInterfaceEx.writeExif()");
    }
    catch(IllegalArgumentException x)
    {
      throw new ZImgException(R.string.zx_invalidargument,"ExifEx.save(" + a_sFilePath +
          ") => ExifInterfaceEx.writeExif()");
    }
  }


  /**
   * Vrátí thumbnail uložený v exifu, nebo null, pokud tam žádný není.
   */
  public Bitmap getThumbnail()
  {
    // Null when the EXIF holds no thumbnail; a decoded one is recorded in BitmapMemory with its
    // byte count before being returned.
    Bitmap oThumbnail = mExifInterface.getThumbnailBitmap();
    if(oThumbnail != null)
      BitmapMemory.add(oThumbnail.getByteCount(),"ExifEx.getThumbnail()");

    return oThumbnail;
  }


  public void setOrientation(int a_iOrientation)
  {
    // Reuses the tag found by load when there is one, otherwise builds a new one; if building
    // yields null, neither the interface nor mOrientation changes.
    if(mTagOrientation == null)
      mTagOrientation = mExifInterface.buildTag(ExifInterfaceEx.TAG_ORIENTATION, a_iOrientation);
    else
      mTagOrientation.setValue(a_iOrientation);
    if(mTagOrientation != null){
      mExifInterface.setTag(mTagOrientation);
      mOrientation = a_iOrientation;
    }
  }


  /**
   * Same pattern as setOrientation: mDatetime changes only once a tag exists and has been set on
   * the interface.
   */
  public void setDatetime(String a_datetime)
  {
    if(mTagDatetime == null)
      mTagDatetime = mExifInterface.buildTag(ExifInterfaceEx.TAG_DATE_TIME, a_datetime);
    else
      mTagDatetime.setValue(a_datetime);
    if(mTagDatetime != null)
    {
      mExifInterface.setTag(mTagDatetime);
      mDatetime = a_datetime;
    }
  }


  /**
   * save calls this for files without EXIF, filling the capture time from the file's modification
   * time.
   */
  public void setDatetimeOriginal(String a_datetime)
  {
    if(mTagDatetimeOriginal == null)
      mTagDatetimeOriginal = mExifInterface.buildTag(ExifInterfaceEx.TAG_DATE_TIME_ORIGINAL, a_datetime);
    else
      mTagDatetimeOriginal.setValue(a_datetime);
    if(mTagDatetimeOriginal != null)
    {
      mExifInterface.setTag(mTagDatetimeOriginal);
      mDatetimeOriginal = a_datetime;
    }
  }


  public void  setSoftware(String a_software)
  {
    // A new software tag is built on every call rather than cached, since nothing reads it back.
    ExifTag oTagSoftware = mExifInterface.buildTag(ExifInterfaceEx.TAG_SOFTWARE, a_software);
    mExifInterface.setTag(oTagSoftware);
  }


  /***************************************************************************/
  /*
  Soukromé metody
   */

  private ExifTag getTag(int a_tagId)
  {
    return mExifInterface.getTag(a_tagId);
  }


  private String getAperture()
  {
    // Rational F-numbers become one-decimal strings, e.g. 28/10 gives f/2.8; a zero denominator or
    // zero value yields null, and other data types fall back to the tag's own string form.
    this.mTagAperture = getTag(ExifInterfaceEx.TAG_F_NUMBER);
    if(this.mTagAperture == null)
      return null;
    short type = this.mTagAperture.getDataType();
    if(type == 10 || type == 5) // SRATIONAL nebo RATIONAL
    {
      Rational oRational = this.mTagAperture.getValueAsRational(0L);
      float numerator = (float) oRational.getNumerator();
      float denominator = (float) oRational.getDenominator();
      float value = denominator != 0 ? (numerator / denominator) : 0.0f;
      if(value == 0.0f)
        return null;
      return String.format(Locale.ENGLISH, "f/%.1f", value);
    }
    return this.mTagAperture.forceGetValueAsString().trim();
  }


  private String getExposureTime()
  {
    this.mTagExposureTime = getTag(ExifInterfaceEx.TAG_EXPOSURE_TIME);
    if(this.mTagExposureTime == null)
      return null;
    short type = this.mTagExposureTime.getDataType();
    if(type == 10 || type == 5) // SRATIONAL nebo RATIONAL
    {
      Rational oRational = this.mTagExposureTime.getValueAsRational(0L);
      float numerator = (float) oRational.getNumerator();
      float denominator = (float) oRational.getDenominator();
      float value = (denominator != 0.0f) ? (numerator / denominator) : 0.0f;
      if(value == 0.0f)
        return null;
      // Times under a second are shown as a rounded reciprocal: 0.004 gives 1/250 and 0.6 gives
      // 1/2 after rounding 1.67; longer times print as a plain float such as 2.5.
      if(value < 1.0f)
      {
        return "1/" + Integer.toString(Math.round(1.0f / value));
      }
      else
      {
        return Float.toString(value);
      }
    }
    return this.mTagExposureTime.forceGetValueAsString().trim();
  }


  private String getIso()
  {
    this.mTagIso = getTag(ExifInterfaceEx.TAG_ISO_SPEED_RATINGS);
    if(this.mTagIso == null)
      return null;
    // ISO is not converted, only read as a string and trimmed.
    return this.mTagIso.forceGetValueAsString().trim();
  }


  private String getFocalLength()
  {
    this.mTagFocalLength = getTag(ExifInterfaceEx.TAG_FOCAL_LENGTH);
    if(mTagFocalLength == null)
      return null;
    short type = mTagFocalLength.getDataType();
    if(type == 10 || type == 5) // SRATIONAL nebo RATIONAL
    {
      Rational oRational = mTagFocalLength.getValueAsRational(0L);
      float numerator = (float) oRational.getNumerator();
      float denominator = (float) oRational.getDenominator();
      float value = denominator != 0.0f ? (numerator / denominator) : 0.0f;
      if(value == 0.0f)
        return null;
      // Focal length keeps one decimal and no unit, e.g. 50/1 gives 50.0.
      return String.format(Locale.ENGLISH, "%.1f", value);
    }
    return mTagFocalLength.forceGetValueAsString().trim();
  }


  private String getDatetime()
  {
    // Also caches the tag in mTagDatetime so setDatetime updates it instead of building another.
    this.mTagDatetime = getTag(ExifInterfaceEx.TAG_DATE_TIME);
    if(mTagDatetime == null)
      return null;
    return mTagDatetime.forceGetValueAsString().trim();
  }


  private String getDatatimeOriginal()
  {
    this.mTagDatetimeOriginal = getTag(ExifInterfaceEx.TAG_DATE_TIME_ORIGINAL);
    if(mTagDatetimeOriginal == null)
      return null;
    return mTagDatetimeOriginal.forceGetValueAsString().trim();
  }


  private String getDatatimeDigitized()
  {
    this.mTagDatetimeDigitized = getTag(ExifInterfaceEx.TAG_DATE_TIME_DIGITIZED);
    if(mTagDatetimeDigitized == null)
      return null;
    return mTagDatetimeDigitized.forceGetValueAsString().trim();
  }


  /**
   * Joins make and model into one label, prefixing the model with the first word of the make
   * unless the model already starts with it; the comparison is case-sensitive.
   */
  private String getModel()
  {
    this.mTagMake = getTag(ExifInterfaceEx.TAG_MAKE);
    this.mTagModel = getTag(ExifInterfaceEx.TAG_MODEL);
    if(mTagMake == null && mTagModel == null)
      return null;
    String sMake = mTagMake != null ? mTagMake.forceGetValueAsString().trim() : null;
    String sModel = mTagModel != null ? mTagModel.forceGetValueAsString().trim() : null;
    if(sMake != null)
    {
      if(sModel != null)
      {
        // Examples: make Acme Corp with model Acme X1 stays Acme X1; model X1 becomes Acme X1
        // because it is shorter than the brand; model Pro X1 becomes Acme Pro X1.
        String sBrandMake = sMake.split(" ")[0];
        // This length check keeps substring from throwing when the model is shorter than the brand
        // word.
        if(sModel.length() < sBrandMake.length())
        {
          sModel = sBrandMake + " " + sModel;
        }
        else
        {
          if(sBrandMake.equals(sModel.substring(0, sBrandMake.length())) != true)
          {
            sModel = sBrandMake + " " + sModel;
          }
        }
      }
      else
      {
        // With only a make, the make becomes the label; with only a model, the model is returned
        // as read.
        sModel = sMake;
      }
    }
    return sModel;
  }


  private int getOrientation()
  {
    this.mTagOrientation = getTag(ExifInterfaceEx.TAG_ORIENTATION);
    if(mTagOrientation == null)
      return 0;
    // Reads the first value; a missing tag is reported as 0.
    return mTagOrientation.getValueAsInt(0);
  }


  private void setThumbnail(Bitmap a_oSrc)
      throws ZImgException
  {
    // Fits the source into the 160×120 box keeping its aspect ratio: 4000×3000 gives 160×120,
    // while 3000×4000 first gives height 213, which is too tall, so it becomes 90×120.
    int src_width = a_oSrc.getWidth();
    int src_height = a_oSrc.getHeight();
    float ratio = (float) src_width / (float) src_height;
    int dst_width = EXIF21_THUMBNAIL_WIDTH;
    int dst_height = Math.round((float) EXIF21_THUMBNAIL_WIDTH / ratio);
    if(dst_height > EXIF21_THUMBNAIL_HEIGHT)
    {
      dst_width = Math.round(ratio * (float) EXIF21_THUMBNAIL_HEIGHT);
      dst_height = EXIF21_THUMBNAIL_HEIGHT;
    }
    Bitmap oDst = null;
    try
    {
      oDst = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);
    }
    catch(OutOfMemoryError x)
    {
      throw new ZImgException(R.string.ze_oom, "ExifEx.setThumbnail() => Bitmap.createBitmap(" +
          dst_width + ", " + dst_height + ")");
    }
    catch(IllegalArgumentException x)
    {
      throw new ZImgException(R.string.zx_invalidargument,"ExifEx.setThumbnail() => Bitmap.createBitmap(" +
          dst_width + ", " + dst_height + ")");
    }

    // A source narrower than the computed thumbnail, such as 100×75 against 160×120, gets no
    // thumbnail; the target was allocated before this check, so it is recycled here.
    if(dst_width > src_width) // náhled se nevytváří zvětšením
    {
      oDst.recycle();
      return;
    }

    // Downsampling works on raw rows, so each bitmap's row stride is passed along with its size.
    int result = Zpp.downSample(a_oSrc, 0, a_oSrc.getRowBytes(), src_width, src_height,
        oDst, 0, oDst.getRowBytes(), dst_width, dst_height);
    if(TSts.failed(result))
    {
      oDst.recycle(); // už nepotřebujeme
      throw new ZImgException(R.string.zx_illegalstate, result, "ExifEx.setThumbnail() => Zpp.downSample()");
    }

    mExifInterface.setCompressedThumbnail(oDst);
  }
}

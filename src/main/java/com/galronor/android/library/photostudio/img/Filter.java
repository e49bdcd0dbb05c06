/*
 * Base class for bitmap filters whose default transform copies a rectangular region from source to
 * destination unchanged through Zpp.copy. The apply overloads all lead to the seven-argument one.
 * The no-argument form works in place on the bitmap given to setSource, and the one-bitmap form
 * allocates a destination of the same size. The shorter forms fill in the full bitmap size and a
 * zero offset; apply(src, dst) also passes a parameter of 1. Subclasses override that innermost
 * apply and can use init and term around it.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

import com.galronor.android.library.photostudio.R;

public abstract class Filter
{

  /*************************************************************************************************/
  // Konstanty

  public static float PARAMETER_DEFAULT = 50.0f;
  /**
   * Nominal range and default of the filter parameter; setParam stores any value without clamping.
   */
  public static float PARAMETER_MIN = 0.0f;
  public static float PARAMETER_MAX = 100.0f;


  /*************************************************************************************************/
  // Persisted

  public int mNameResId; // ID textového zdroje s názvem filtru
  public int mIconResId; // ID zdroje s ikonou filtru


  /*************************************************************************************************/
  // Proměnné

  protected Bitmap mSrc = null;

  protected int mSrcStep = 0;

  protected int mWidth = 0;
  protected int mHeight = 0;

  protected int mX = 0;
  protected int mY = 0;

  protected float mParameter = PARAMETER_DEFAULT;


  /*************************************************************************************************/
  // Pomocné metody

  // Nastaví zdrojovou bitmapu a její rozměry
  void setSource(Bitmap src)
  {
    // A null source is ignored, leaving the previous source and its sizes in place.
    if(src == null)
      return;
    mSrc = src;
    mSrcStep = mSrc.getRowBytes();
    mWidth = mSrc.getWidth();
    mHeight = mSrc.getHeight();
  }

  public void setParam(float parameter)
  {
    mParameter = parameter;
  }

  public void setOffset(int x, int y)
  {
    // Negative offsets are clamped to 0; the base apply uses its own x and y arguments rather than
    // these fields.
    mX = Math.max(x, 0);
    mY = Math.max(y, 0);
  }


  // Inicializace filtru; výchozí implementace nedělá nic
  void init() throws ZImgException
  {
  }


  // Ukončení filtru; výchozí implementace nedělá nic
  void term()
  {
  }


  // Provedení změn indikovaných stavem
  Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int width, int height, float parameter)
    throws ZImgException
  {
    // Standardní priklad vypadá takle

    // Délky řádků zdroje a cíle
    int srcStep = src.getRowBytes();
    int dstStep = dst.getRowBytes();

    // Offsety počátku kopírované oblasti
    int srcB = srcStep * y + 4 * x;
    // Byte offsets assume 4 bytes per pixel, as in ARGB_8888: x 10, y 2 and a 4000-byte row give
    // 2*4000+40 = 8040.
    int dstB = dstStep * y + 4 * x;

    // Provedl kopii
    int iResult = Zpp.copy(src, srcB, srcStep, dst, dstB, dstStep, width, height);

    // Zpp reports a status code instead of throwing, so failure is tested with TSts and turned
    // into an exception.
    if(TSts.failed(iResult))
      throw new ZImgException(R.string.zx_illegalstate, iResult, "Filter.apply() => Zpp.copy()");

    return dst;
  }

  Bitmap apply(Bitmap src, Bitmap dst, int width, int height, float parameter)
      throws ZImgException
  {
    setOffset(0, 0);
    return apply(src, dst, 0, 0, width, height, parameter);
  }


  public Bitmap apply(Bitmap src, Bitmap dst, float parameter)
      throws ZImgException
  {
    // Rozměry zdroje
    int width  = src.getWidth();
    int height = src.getHeight();

    setOffset(0, 0);
    return apply(src, dst, 0, 0, width, height, parameter);
  }


  Bitmap apply(Bitmap src, Bitmap dst)
      throws ZImgException
  {
    setOffset(0, 0);
    return apply(src, dst, 1.0f);
  }


  Bitmap apply(Bitmap src)
      throws ZImgException
  {
    // The destination matches the source size and config, is allocated through BitmapMemory and is
    // returned to the caller.
    Bitmap dst = BitmapMemory.alloc(src.getWidth(), src.getHeight(), src.getConfig(), "Filter.apply()");
    return apply(src, dst);
  }


  Bitmap apply()
      throws ZImgException
  {
    // Source and destination are the same bitmap, so an overriding apply must cope with in-place
    // work; setSource has to have been called first.
    return apply(mSrc, mSrc); // modifikuju zdroj
  }
}

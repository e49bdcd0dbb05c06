/*
 * Crop-and-rotate filter: apply(Bitmap) maps a crop rectangle given in scaled view coordinates
 * back to the original image and draws that region, rotated, into a new bitmap. The rectangle
 * comes from setParams and the source size from setSource, so both must be called first. The
 * seven-argument apply only copies the whole bitmap.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galronor.android.library.photostudio.R;

public class FilterCrop extends Filter
{

  /******************************************************************************************/
  // Parametry

  private int mParamX;
  private int mParamY;
  private int mParamWidth;
  private int mParamHeight;
  private float mParamAngle;
  private float mParamScale;


  /*
   * Konstruktor
   */
  public FilterCrop()
  {
    mNameResId = R.string.filter_crop;
    mIconResId = R.drawable.filter_crop;
  }


  /**
   * The rectangle is in coordinates multiplied by scale, e.g. a view shown at half size uses 0.5;
   * angle is in degrees, as Matrix.postRotate takes it.
   */
  public void setParams(int x, int y, int width, int height, float angle, float scale)
  {
    mParamX = x;
    mParamY = y;
    mParamWidth = width;
    mParamHeight = height;
    mParamAngle = angle;
    mParamScale = scale;
  }

  // Provedení změn indikovaných stavem
  Bitmap apply(Bitmap src, Bitmap dst, int x, int y, int width, int height, float parameter)
      throws ZImgException
  {
    // Kopie celé bitmapy, parametry oblasti se ignorují
    int iResult = Zpp.copy(  src, 0, src.getRowBytes(), dst, 0, dst.getRowBytes(), src.getWidth(), src.getHeight());
    if(TSts.failed(iResult))
      throw new ZImgException(R.string.zx_illegalstate, iResult, "FilterCrop.apply() => Zpp.copy()");

    return dst;
  }


  // Vyřízne, otočí a případně zmenší oblast podle nastavených parametrů
  Bitmap apply(Bitmap original)
      throws ZImgException
  {
    // Dividing by mParamScale converts to original pixels; width and height round up so the edge
    // pixel is kept, e.g. 600 at scale 0.5 gives 1200.
    int x = Math.round(mParamX / mParamScale);
    int y = Math.round(mParamY / mParamScale);
    int w = (int)Math.ceil(mParamWidth / mParamScale);
    int h = (int)Math.ceil(mParamHeight / mParamScale);


    float scale = 1.0f;

    // If the crop exceeds the source, a shrink factor fits the limiting side: a 1000×900 source
    // with a 1200×800 crop has 1000/900 ≤ 600/400, so the factor is 1000/1200 ≈ 0.833, giving
    // 1000×667.
    if(w > mWidth || h > mHeight)
    {
      scale = ((float)mWidth / (float)mHeight <= (float)mParamWidth / (float)mParamHeight) ?
          ((float)mWidth / (float)w) :
          ((float)mHeight / (float)h);

      // Rozměry přepočtené měřítkem
      w = (int)Math.ceil(mParamWidth / (mParamScale / scale));
      h = (int)Math.ceil(mParamHeight / (mParamScale / scale));

      // Posun přepočtený měřítkem
      x = Math.round(mParamX / (mParamScale / scale));
      y = Math.round(mParamY / (mParamScale / scale));
    }

    // subbitmap
    Bitmap result = BitmapMemory.alloc(w, h, Bitmap.Config.ARGB_8888, "FilterCrop.apply()");
    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    Canvas temp = new Canvas(result);
    // Scale first, then rotate about the origin, then shift by the scaled offset, so the chosen
    // region lands at the top-left of the result.
    Matrix m = new Matrix();
    m.setScale(scale, scale);
    m.postRotate(mParamAngle);
    m.postTranslate(-x, -y);
    temp.drawBitmap(original, m, p);
    return result;
  }
}

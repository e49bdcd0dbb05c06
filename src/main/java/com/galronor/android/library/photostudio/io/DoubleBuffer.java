/*
 * Keeps two same-sized ARGB bitmaps so one can be rendered into while the other is shown. A
 * producer calls writeStart to get the write bitmap and record its matrix, then writeEnd to swap
 * bitmaps and matrices. draw paints the read bitmap through its stored matrix combined with the
 * caller's matrix. Every buffer and matrix access is synchronized on the instance, and draw ends
 * with notifyAll so threads waiting on the instance wake up.
 */
package com.galronor.android.library.photostudio.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/*

    DoubleBuffer images

 */

class DoubleBuffer {

    private int mWidth, mHeight;

    private Bitmap mWriteBuffer, mReadBuffer;
    private Matrix mWriteMatrix, mReadMatrix;
    private final Matrix mDiffMatrix = new Matrix();

    /**
     * Bitmaps are reallocated only when the size changes; calling again with the same size keeps
     * both buffers and their contents.
     */
    void setSize(int width, int height) {
        if (width == mWidth && height == mHeight)
            return;
        Bitmap bm1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap bm2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mWidth = width;
        mHeight = height;
        init(bm1, bm2);
    }

    private synchronized void init(Bitmap writeBuffer, Bitmap readBuffer) {
        if (mWriteBuffer != null)
            mWriteBuffer.recycle();
        if (mReadBuffer != null)
            mReadBuffer.recycle();
        mWriteBuffer = writeBuffer;
        mReadBuffer = readBuffer;
        // Both matrices are cleared, so draw paints nothing until a writeStart/writeEnd pair has
        // filled one of the new buffers.
        mReadMatrix = null;
        mWriteMatrix = null;
    }

    synchronized Bitmap writeStart(Matrix matrix) {
        mWriteMatrix = matrix;
        return mWriteBuffer;
    }

    /** Swaps the write and read buffers, optionally clearing the new write buffer */
    synchronized void writeEnd(boolean clear) {
        Bitmap bm = mWriteBuffer;
        mWriteBuffer = mReadBuffer;
        mReadBuffer = bm;
        Matrix m = mWriteMatrix;
        mWriteMatrix = mReadMatrix;
        mReadMatrix = m;
        if (clear)
            mWriteBuffer.eraseColor(0);
    }

    synchronized void draw(Canvas canvas, Matrix matrix) {
        if (mReadMatrix != null) {
            // postConcat applies the caller's matrix after the stored read matrix, so the bitmap
            // is first placed by its own matrix and then moved by the view's.
            mDiffMatrix.set(mReadMatrix);
            mDiffMatrix.postConcat(matrix);
            canvas.drawBitmap(mReadBuffer, mDiffMatrix, null);
        }
        notifyAll();
    }

    synchronized void invalidate() {
        // Hides the current frame; drawing resumes after the next writeEnd swaps in the matrix
        // given to writeStart.
        mReadMatrix = null;
    }

}

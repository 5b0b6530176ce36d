/*
 * Redraws each image Picasso loads through a zero-saturation colour matrix into a new ARGB_8888
 * bitmap of the same size.
 */
package com.brabelor.http.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that draws an image in grayscale.
 */
public class GrayscaleTransformation implements Transformation {

    public GrayscaleTransformation(Picasso picasso) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        // Picasso requires the source to be recycled when a new bitmap is returned, and the source
        // is not used after drawing.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso adds this to its cache key, which keeps grayscale copies apart from plain ones.
        return "grayscale";
    }
}

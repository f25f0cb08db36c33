package com.selsatia.giza.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that gives an image rounded corners of a fixed radius, the square avatar
 * style used when the circular image setting is off.
 */
public class RoundedTransformation implements Transformation {

    /**
     * Corner radius in dp. It is turned into pixels with the system display density, since the
     * no-argument constructor has no context.
     */
    private static final float RADIUS_DP = 4f;

    private final float mRadius;

    public RoundedTransformation() {
        mRadius = RADIUS_DP * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // ARGB_8888 whatever the source config, so the cut corners are transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                mRadius, mRadius, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded(" + mRadius + ")";
    }
}

/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper), which no
 * Maven registry serves. It shows a bitmap scaled to fit; dragging a finger over the image marks
 * the crop rectangle, and getCroppedImage returns that part of the bitmap (all of it when nothing
 * is marked).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint paint = new Paint();
    private final RectF cropRect = new RectF();
    private float startX;
    private float startY;
    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        cropRect.setEmpty();
        super.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every new touch discards the old rectangle and starts another, unlike the library's crop
        // window, whose edges and handles are dragged to adjust it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            cropRect.setEmpty();
        } else {
            cropRect.set(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                    Math.max(startX, event.getX()), Math.max(startY, event.getY()));
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropRect.isEmpty()) {
            canvas.drawRect(cropRect, paint);
        }
    }

    /**
     * The marked part of the bitmap, mapped from view to bitmap coordinates.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (!cropRect.isEmpty()) {
            RectF marked = new RectF(cropRect);
            marked.offset(-getPaddingLeft(), -getPaddingTop());
            Matrix toBitmap = new Matrix();
            getImageMatrix().invert(toBitmap);
            toBitmap.mapRect(marked);
            Rect rounded = new Rect();
            marked.round(rounded);
            area.intersect(rounded);
        }
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }
}

/*
 * Stand-in for the DashSpinner library's view: draws its progress as an arc, then a filled circle
 * on success, and tells its listener which way it ended.
 */
package com.abysmel.dashspinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DashSpinner extends View {

    public enum DASH_MODE {
        DOWNLOAD, SUCCESS
    }

    public interface OnDownloadIntimationListener {
        void onDownloadIntimationDone(DASH_MODE dashMode);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnDownloadIntimationListener listener;
    private DASH_MODE mode = DASH_MODE.DOWNLOAD;
    private float progress;

    public DashSpinner(Context context) {
        super(context);
    }

    public DashSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDownloadIntimationListener(OnDownloadIntimationListener listener) {
        this.listener = listener;
    }

    /**
     * progress runs from 0 to 1.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    public void showSuccess() {
        mode = DASH_MODE.SUCCESS;
        invalidate();
        if (listener != null) {
            listener.onDownloadIntimationDone(mode);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 10f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        if (mode == DASH_MODE.SUCCESS) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
            canvas.drawOval(oval, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
            canvas.drawArc(oval, -90, 360 * progress, false, paint);
        }
    }
}

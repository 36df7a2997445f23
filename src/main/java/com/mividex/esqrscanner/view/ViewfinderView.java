/*
 * Draws the scanner overlay whenever the view is drawn: a translucent black band around a centred
 * square, a green outline on the square, and the title and tip centred above and below it. The
 * setters only store the text and call invalidate, so the next draw picks it up.
 */
package com.mividex.esqrscanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Darkens the preview around a centred square frame, with the title above the frame and the tip
 * below it.
 */
public final class ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String title = "";
    private String tip = "";

    public ViewfinderView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * density);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setTip(String tip) {
        this.tip = tip;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // The square's side is five eighths of the shorter edge: on 1080 by 1920 the side is 675,
        // so the frame runs from 202 to 877 across and from 622 to 1297 down.
        int side = Math.min(width, height) * 5 / 8;
        Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        paint.setStyle(Paint.Style.FILL);
        // The alpha byte 0x99 is 153 of 255, about 60 percent black.
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        // The side bands span only from frame.top to frame.bottom, so they do not overlap the
        // full-width bands and darken them twice.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.GREEN);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Positions are text baselines, multiplied by density so the gaps stay the same in dp, and
        // x is the centre because the paint is centre-aligned.
        canvas.drawText(title, width / 2f, frame.top - 24 * density, paint);
        canvas.drawText(tip, width / 2f, frame.bottom + 32 * density, paint);
    }
}

/*
 * Draws a horizontal progress track with a marker for the current position and small markers at
 * points along it. The caller sets max, then progress and a list of TextReadEntity points, and
 * each of these becomes a ratio of max. onDraw maps the ratios onto the track, which is inset by
 * one spot_on bitmap width at each end, and gray bitmaps mark the two ends. The view's height is
 * fixed by the bitmap sizes, not by the layout.
 */
package com.fenromex.story.mobile.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

public class SeekBarWithPoint extends View {
    /**
     * -1 until set; setProgress skips the position update while max or progress is negative.
     */
    private int progress = -1;
    private int max = -1;

    private Paint mPaint;
    private int[] colors = new int[]{Color.MAGENTA, 0xFF1CBCE7, Color.BLACK};

    private Bitmap spot_on;
    private Bitmap spot;
    private Bitmap spot_gay;
    private ArrayList<TextReadEntity> mTextReadEntities;
    private int width;
    private int height;
    /**
     * One ratio per entity, in list order; it is null after clear, which onDraw treats as having
     * no points.
     */
    private double[] pointRatios;
    /**
     * Fraction of the track for the current marker; it stays 0 until setProgress runs with max and
     * progress both non-negative.
     */
    double pointloc = 0;

    public SeekBarWithPoint(Context context) {
        this(context, null, 0);
    }

    public SeekBarWithPoint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarWithPoint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);//主要是针对画线的时候

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        spot_on = BitmapFactory.decodeResource(getResources(), R.drawable.spot_on_text_read, opt);
        spot = BitmapFactory.decodeResource(getResources(), R.drawable.imag_point, opt);
        spot_gay = BitmapFactory.decodeResource(getResources(), R.drawable.spot_gray, opt);
    }

    public int getMax() {
        return max;
    }

    /**
     * This reads max, so setMax must come first; with max still at -1 every ratio is negative.
     * Each ratio is time times 10 divided by max, so time 3 with max 60 gives 0.5. Unlike
     * updataPoint, it does not trigger a redraw.
     */
    public void addPoint(ArrayList<TextReadEntity> textReadEntitys) {
        mTextReadEntities = textReadEntitys;
        pointRatios = new double[mTextReadEntities.size()];
        for (int i = 0; i < mTextReadEntities.size(); i++) {
            pointRatios[i] = mTextReadEntities.get(i).getTime() * 10 / (double) max;
        }
    }

    public void updataPoint(ArrayList<TextReadEntity> textReadEntitys) {
        mTextReadEntities = textReadEntitys;
        pointRatios = new double[mTextReadEntities.size()];
        for (int i = 0; i < mTextReadEntities.size(); i++) {
            pointRatios[i] = mTextReadEntities.get(i).getTime() * 10 / (double) max;
        }
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (max >= 0 && progress >= 0) {
            // For example, progress 30 with max 120 gives 0.25; the redraw only happens inside
            // this branch.
            pointloc = progress / (double) max;
            LogUtil.e("SeekBarWithPoint:" + pointloc);
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    //清空点
    public void clear() {
        if (mTextReadEntities != null) {
            // The stored list is the same object the caller passed in, so this also empties the
            // caller's list.
            mTextReadEntities.clear();
        }
        pointRatios = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // The measured height is replaced by half the spot_on height plus the spot height, so the
        // track sits at y equal to the spot height and spot_on markers centred on it reach the
        // bottom edge.
        height = spot_on.getHeight() / 2 + spot.getHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null) {
            LogUtil.e("---------空");
            mPaint = new Paint(Paint.DITHER_FLAG);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(3);//主要是针对画线的时候
        }
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        // Alpha 0 makes this fill fully transparent; alpha is set back to 255 before the track is
        // drawn.
        mPaint.setAlpha(0);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
        mPaint.setAlpha(255);
        //画总的线
        mPaint.setColor(colors[1]);
        // The track runs from one spot_on width in from the left edge to one spot_on width in from
        // the right edge, at y equal to the spot bitmap height.
        canvas.drawLine(spot_on.getWidth(), spot.getHeight(),
                width - spot_on.getWidth(), spot.getHeight(), mPaint);
        //画点 现在的位置
        mPaint.setColor(colors[0]);
        //不是0按进度画点 是0画在起点
        if (pointloc != 0) {

            // With width 500 and spot_on width 20 the track is 460 long; pointloc 0.25 gives 115,
            // and the bitmap's left edge lands at 115 - 10 + 20 = 125.
            int lineLenth = width - spot_on.getWidth() - spot_on.getWidth();
            float spotPointX = (float) (lineLenth * pointloc);
            LogUtil.e("SeekBarWithPoint:" + spotPointX);
            canvas.drawBitmap(spot, spotPointX - spot_on.getWidth() / 2 + spot_on.getWidth(), 0, mPaint);
        } else if (pointloc == 0) {
            // At 0 the left edge is half a spot_on width, the same x the formula above gives for a
            // ratio of 0.
            canvas.drawBitmap(spot, spot_on.getWidth() / 2, 0, mPaint);
        }
        //画头和尾巴的点
        mPaint.setAlpha(0xff);
        mPaint.setColor(colors[2]);
        // The end markers sit vertically centred on the track; with width 500 and spot_on width 20
        // their left edges are at 10 and 470.
        canvas.drawBitmap(spot_gay, spot_on.getWidth() / 2, spot.getHeight() - spot_on.getHeight() / 2, mPaint);
        canvas.drawBitmap(spot_gay, width - spot_on.getWidth() * 3 / 2, spot.getHeight() - spot_on.getHeight() / 2, mPaint);
        //画小方点
        if (mTextReadEntities == null || pointRatios == null || pointRatios.length == 0)
            return;
        // Each point uses the same x mapping as the current marker, but it draws spot_on centred
        // vertically on the track line.
        for (double spotRatio : pointRatios) {
            int lineLenth = width - spot_on.getWidth() - spot_on.getWidth();
            float spotPointX = (float) (lineLenth * spotRatio);
            canvas.drawBitmap(spot_on, spotPointX - spot_on.getWidth() / 2 + spot_on.getWidth(), spot.getHeight() - spot_on.getHeight() / 2, mPaint);
        }
    }
}

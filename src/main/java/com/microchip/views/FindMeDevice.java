package com.microchip.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.calrotec.bleanalyser.R;

/**
 * Moves the bitmap rightward from the centre as progress rises, using fixed band edges at 50 and
 * 80 between mSafeMin and mDangerMax.
 */
public class FindMeDevice extends View {
    Paint paint;
    protected int alpha;
    Path path;
    private int outerRadius;
    private int centerX;
    private int centerY;
    private float increaseRadius = (float) 1.5;
    private Bitmap mBitmap;
    private Boolean isProgressSet = false;
    private long animationTime = 2000;
    private int progress = 0;
    private int mSafeMin = 0;
    private int mDangerMax = 0;

    private AnimatorSet animatorSet;
    protected float waveScale;
    private Animator animator;
    private Interpolator waveInterpolator;
    private Interpolator alphaInterpolator;

    public FindMeDevice(Context context) {
        super(context);
        init();
    }

    public FindMeDevice(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FindMeDevice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * To initialize the variable with the values
     */
    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        mBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.moving_device);
        alpha = 255;
        waveScale = 0.0f;
        animatorSet = new AnimatorSet();
        setInterpolator();
    }

    /**
     * To set the range of the progress
     * @param mSafeMin safe ranges for progress
     * @param mDangerMax danger max ranges for progress
     */
    public void setRange(int mSafeMin, int mDangerMax) {
        this.mSafeMin = mSafeMin;
        this.mDangerMax = mDangerMax;
    }

    /**
     * To set the bitmap to be displayed
     * @param mBitmap
     */
    public void setmBitmap(Bitmap mBitmap) {
        // mBitmap must not be null, because onDraw reads its width and height.
        this.mBitmap = mBitmap;
        invalidate();
    }

    /**
     * To draw the bitmap in the view
     * @param canvas - canvas where the Bitmap will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isProgressSet) {
            // Before any setProgress the bitmap sits at the full outerRadius offset, which is 0
            // until the first layout.
            increaseRadius = outerRadius;
        }

        int mBitmapDiameter = mBitmap.getWidth() / 2;
        int mBitmapRadius = mBitmap.getHeight() / 2;
        // Zero is replaced by 30 and written back to the field, so the bitmap keeps that offset
        // until the next setProgress.
        if (increaseRadius == 0.0f) {
            increaseRadius = 30.0f;
        }
        // The bitmap's horizontal middle sits at centerX + 30 + increaseRadius, since
        // mBitmapDiameter is half the width, and its vertical middle sits on centerY. For example,
        // centerX 250, increaseRadius 100 and width 60 give a left edge at 350.
        drawBitmap(canvas, centerX + 30 + increaseRadius - mBitmapDiameter, centerY - mBitmapRadius, mBitmap, paint);
    }

    /**
     * To draw the Bitmap into the canvas
     * @param canvas - canvas where the Bitmap will be drawn
     * @param centerX
     * @param centerY
     * @param mBitmap - Bitmap that will be drawn
     * @param mPaint - paint used to draw the Bitmap
     */
    private synchronized void drawBitmap(Canvas canvas, float centerX, float centerY, Bitmap mBitmap, Paint mPaint) {
        canvas.drawBitmap(mBitmap, centerX, centerY, mPaint);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        centerX = xNew / 2;
        centerY = yNew / 2;
        outerRadius = (int) ((xNew > yNew ? yNew : xNew) / 2.5);
        paint.setStrokeWidth(outerRadius / 20);
    }

    /**
     * To set the alpha value and redraw the view
     * @param alpha
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    /**
     * To set the interpolator used for the wave animation
     */
    public void setInterpolator() {
        waveInterpolator = new LinearOutSlowInInterpolator();
    }

    /**
     * To increase or decrease the radius of the innerCircle based on the given progress
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        int innerRadius = outerRadius / 3;

        isProgressSet = true;
        // Only mSafeMin and mDangerMax come from setRange. Upper bounds are exclusive, so progress
        // equal to mDangerMax gets outerRadius. A band with no values is skipped, so its division
        // never runs: this happens when mSafeMin is at or above 50, or mDangerMax is at or below
        // 80.
        if (progress < mSafeMin) {
            increaseRadius = 0;
        } else if (progress >= mSafeMin && progress < 50) {
            // With mSafeMin 0 and innerRadius 66, float division gives factor 66/50 = 1.32, so
            // progress 40 maps to 52.8.
            float factor = (float) (innerRadius) / (50 - mSafeMin);
            increaseRadius = factor * Math.abs(mSafeMin - progress);
        } else if (progress >= 50 && progress < 80) {
            // The mid span is fixed at 30. innerRadius 66 gives factor 2.2, so progress 65 maps
            // to 2.2*15+66 = 99.
            float factor = (float) (innerRadius * 2 - innerRadius) / (80 - 50);
            increaseRadius = factor * Math.abs(50 - progress) + innerRadius;
        } else if (progress >= 80 && progress < mDangerMax) {
            float factor = (float) (outerRadius - 2 * innerRadius) / (mDangerMax - 80);
            increaseRadius = factor * Math.abs(80 - progress) + innerRadius * 2;
        } else {
            increaseRadius = outerRadius;
        }
        // call onDraw() method
        postInvalidateOnAnimation();
    }

    public void startAnimation() {
        animator = generateAnimation();
        animator.start();
    }

    public void stopAnimation() {
        // startAnimation must run first, because animator is null until then.
        if (animator.isRunning()) {
            animator.end();
        }
    }

    private Animator generateAnimation() {
        // These strings must match setWaveScale and setAlpha(int), which ObjectAnimator finds by
        // reflection.
        ObjectAnimator waveAnimator = ObjectAnimator.ofFloat(this, "waveScale", 0.0f, 1.0f);
        waveAnimator.setDuration(animationTime);
        if (waveInterpolator != null)
            waveAnimator.setInterpolator(waveInterpolator);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setRepeatMode(ValueAnimator.RESTART);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "alpha", 255, 0);
        alphaAnimator.setDuration(animationTime);
        if (alphaInterpolator != null)
            alphaAnimator.setInterpolator(alphaInterpolator);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        animatorSet.playTogether(waveAnimator, alphaAnimator);
        return animatorSet;
    }
}

/*
 * Draws a target of three filled concentric bands, each outlined with a white stroke, sized from
 * the smaller side of the view. Once startAnimation has run, it also draws a wave ring that grows
 * from the centre while fading. Two ObjectAnimators drive the wave by calling setWaveScale and
 * setAlpha(int), and each of those setters invalidates so onDraw repaints. setProgress maps a
 * value in the ranges given to setRange onto a radius between 0 and the outer radius. It then
 * starts the animation and posts a redraw.
 */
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

public class CircleView extends View {
    Paint paint;
    protected int alpha;
    Path path;
    private Paint mPaint;
    /**
     * Outer radius, set in onSizeChanged; innerRadius is a third of it.
     */
    private int radius;
    private int centerX;
    private int centerY;
    private float decreaseRadius = (float) 1.5;
    private Bitmap mBitmap;
    private Boolean isProgressSet = false;
    private long animationTime = 2000;
    private int progress = 0;
    private int mSafeMin = 0;
    private int mSafeMax = 0;
    private int mMidMin = 0;
    private int mMidMax = 0;
    private int mDangerMin = 0;
    private int mDangerMax = 0;
    private AnimatorSet animatorSet;
    private Paint animatedCircle;
    protected float waveScale;
    private Animator animator;
    private Interpolator waveInterpolator;
    private Interpolator alphaInterpolator;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        mBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.moving_device);
        animatedCircle= new Paint();
        animatedCircle.setColor(Color.BLACK);
        animatedCircle.setStyle(Paint.Style.STROKE);
        animatedCircle.setStrokeWidth(5);
        alpha = 255;
        waveScale = 0.0f;
        animatedCircle.setAlpha(alpha);
        animatorSet = new AnimatorSet();
        setInterpolator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each band is filled after the larger one, so a smaller fill covers the middle of the
        // band below. With radius 160 and innerRadius 53, this leaves an outer ring from 106 to
        // 160, a middle ring from 53 to 106 and a centre disc of 53.
        int innerRadius = radius / 3;
        drawCircle(canvas, centerX, centerY, radius, paint);

        mPaint = getPaint(Color.parseColor("#f44336"), Paint.Style.FILL);
        drawCircle(canvas, centerX, centerY, radius, mPaint);
        drawCircle(canvas, centerX, centerY, innerRadius * 2, paint);

        mPaint = getPaint(Color.parseColor("#ff9800"), Paint.Style.FILL);
        drawCircle(canvas, centerX, centerY, innerRadius * 2, mPaint);
        drawCircle(canvas, centerX, centerY, innerRadius, paint);

        mPaint = getPaint(Color.parseColor("#8bc34a"), Paint.Style.FILL);
        drawCircle(canvas, centerX, centerY, innerRadius, mPaint);

        // Once startAnimation has run, the wave grows to radius as it fades.
        if (animator != null) {
            animatedCircle.setAlpha(alpha);
            // The radius is cast to int, so waveScale 0.5 with radius 160 draws the ring at 80.
            drawCircle(canvas, centerX, centerY, (int) (waveScale * radius), animatedCircle);
        }
    }

    private Paint getPaint(int color, Paint.Style style) {
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(style);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        return mPaint;
    }

    private synchronized void drawCircle(Canvas canvas, int centerX, int centerY, int radius, Paint mPaint) {
        canvas.drawCircle(centerX, centerY, radius, mPaint);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        centerX = xNew / 2;
        centerY = yNew / 2;
        // With a 500 by 400 view, this gives radius 400 / 2.5 = 160 and a stroke width of 8.
        radius = (int) ((xNew > yNew ? yNew : xNew) / 2.5);
        paint.setStrokeWidth(radius / 20);
    }

    /**
     * Each band maps linearly from its range onto its radius band: the safe range gives 0 to
     * innerRadius, the mid range innerRadius to 2 * innerRadius, and the danger range 2 *
     * innerRadius to radius. Values below mSafeMin give 0, and values outside every range give the
     * full radius.
     */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        int innerRadius = radius / 3;

        isProgressSet = true;
        if (progress < mSafeMin) {
            decreaseRadius = 0;
        } else if (progress >= mSafeMin && progress <= mSafeMax) {
            // The factor uses integer division, so the fraction is dropped. innerRadius 66 over a
            // span of 30 gives 2, so progress 15 above mSafeMin maps to 30. A span wider than
            // innerRadius gives 0. If the span is 0, the division throws ArithmeticException, and
            // the same holds for the other two bands.
            int factor = (innerRadius) / (mSafeMax - mSafeMin);
            decreaseRadius = factor * Math.abs(mSafeMin - progress);
        } else if (progress >= mMidMin && progress <= mMidMax) {
            int factor = (innerRadius * 2 - innerRadius) / (mMidMax - mMidMin);
            decreaseRadius = factor * Math.abs(mMidMin - progress) + innerRadius;
        } else if (progress >= mDangerMin && progress <= mDangerMax) {
            int factor = (radius - 2 * innerRadius) / (mDangerMax - mDangerMin);
            decreaseRadius = factor * Math.abs(mDangerMin - progress) + innerRadius * 2;
        } else {
            decreaseRadius = radius;
        }
        // Every call starts the wave, even when it is already running.
        startAnimation();
        postInvalidateOnAnimation();
    }

    public void setRange(int mSafeMin, int mSafeMax, int mMidMin, int mMidMax, int mDangerMin, int mDangerMax) {
        this.mSafeMin = mSafeMin;
        this.mSafeMax = mSafeMax;
        this.mMidMin = mMidMin;
        this.mMidMax = mMidMax;
        this.mDangerMin = mDangerMin;
        this.mDangerMax = mDangerMax;
    }

    /**
     * This int overload is the "alpha" property the alpha animator sets. The View's own float
     * setAlpha is a separate method.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    protected float getWaveScale() {
        return waveScale;
    }

    protected void setWaveScale(float waveScale) {
        this.waveScale = waveScale;
        invalidate();
    }

    /**
     * The wave and the fade run together for animationTime, 2000 ms, and restart without end. Both
     * reuse the single AnimatorSet built in init. Only the wave gets an interpolator, since
     * alphaInterpolator is never assigned.
     */
    private Animator generateAnimation() {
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

    public void setInterpolator() {
        waveInterpolator = new LinearOutSlowInInterpolator();
    }

    public void startAnimation() {
        animator = generateAnimation();
        animator.start();
    }

    /**
     * startAnimation must have run first, because animator is null until then.
     */
    public void stopAnimation() {
        if (animator.isRunning()) {
            animator.end();
        }
    }
}

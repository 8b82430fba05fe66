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
 * Animating the Bitmap and Circle
 */

public class AnimatingCircle extends View {
    /**
     * Before the first setProgress, onDraw replaces this value with outerRadius, so the starting
     * value is never drawn.
     */
    Paint paint;
    protected int alpha;
    Path path;
    private Paint mPaint;
    private int outerRadius;
    private int centerX;
    private int centerY;
    private float decreaseRadius = (float) 1.5;
    private Bitmap mBitmap;
    private Boolean isProgressSet = false;
    private int progress = 0;
    private long animationTime = 2000;
    private int mSafeMin = 0;
    private int mSafeMax = 0;
    private int mMidMin = 0;
    private int mMidMax = 0;
    private int mDangerMin = 0;
    private int mDangerMax = 0;
    private boolean animationEnd = false;
    private AnimatorSet animatorSet;
    private Paint animatedCircle;
    protected float waveScale;
    private Animator animator;
    private Interpolator waveInterpolator;
    private Interpolator alphaInterpolator;

    public AnimatingCircle(Context context) {
        super(context);
        init();
    }

    public AnimatingCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatingCircle(Context context, AttributeSet attrs, int defStyle) {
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
        mPaint = getPaint(Color.parseColor("#000000"), Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);

        // Until the first setProgress the circle uses the full outerRadius, which stays 0 until
        // the first layout pass.
        if (!isProgressSet) {
            decreaseRadius = outerRadius;
        }

        int mBitmapRadius = mBitmap.getHeight() / 2;
        // A zero radius (progress at or below mSafeMin) would draw nothing, so the circle falls
        // back to half the bitmap height and stays visible.
        if (decreaseRadius != 0.0f) {
            drawCircle(canvas, centerX, centerY, decreaseRadius, mPaint);
        } else {
            drawCircle(canvas, centerX, centerY, mBitmapRadius, mPaint);
        }

        // The top edge is centerY - decreaseRadius - half the bitmap height, so the bitmap's
        // vertical middle sits on the circle's top point. Its left edge, not its middle, is at
        // centerX. When decreaseRadius is 0 the bitmap is vertically centred on the view.
        drawBitmap(canvas, centerX, (float)(centerY - decreaseRadius - mBitmapRadius), mBitmap, mPaint);

        // Once startAnimation has run, the wave grows to outerRadius as it fades.
        if (animator != null) {
            animatedCircle.setAlpha(alpha);
            drawCircle(canvas, centerX, centerY, waveScale * outerRadius, animatedCircle);
        }
    }

    /**
     * To draw the circle into canvas
     * @param canvas - canvas where the circle will be drawn
     * @param centerX
     * @param centerY
     * @param radius - radius of the circle
     * @param mPaint - paint used to draw the circle
     */
    private synchronized void drawCircle(Canvas canvas, int centerX, int centerY, float radius, Paint mPaint) {
        canvas.drawCircle(centerX, centerY, radius, mPaint);
    }

    /**
     * To draw the Bitmap into the canvas
     * @param canvas - canvas where the Bitmap will be drawn
     * @param centerX
     * @param centerY
     * @param mBitmap - Bitmap that will be drawn
     * @param mPaint - paint used to draw the Bitmap
     */
    private synchronized void drawBitmap(Canvas canvas, int centerX, float centerY, Bitmap mBitmap, Paint mPaint) {
        canvas.drawBitmap(mBitmap, centerX, centerY, mPaint);
    }

    /**
     * To set paint properties
     * @param color for the paint
     * @param style of the paint
     * @return - the Paint created
     */
    private Paint getPaint(int color, Paint.Style style) {
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(style);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        return mPaint;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        centerX = xNew / 2;
        centerY = yNew / 2;
        // The radius is the shorter side divided by 2.5, so the circle spans 80% of it. A 500x800
        // view gives outerRadius 200 and stroke width 10.
        outerRadius = (int) ((xNew > yNew ? yNew : xNew) / 2.5);
        paint.setStrokeWidth(outerRadius / 20);
    }

    /**
     * To increase or decrease the radius of the innerCircle based on the given progress
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        animationEnd = false;

        this.progress = progress;
        // There are three equal bands. Safe maps to 0..innerRadius, mid to
        // innerRadius..2*innerRadius, and danger to 2*innerRadius..outerRadius.
        int innerRadius = outerRadius / 3;

        isProgressSet = true;
        // Bands are tested in order, so a value on a shared boundary goes to the earlier band. A
        // value above mDangerMax, or in a gap between bands, gets the full outerRadius. With the
        // default zero ranges, any progress above 0 reaches the else branch and no division runs.
        if (progress <= mSafeMin) {
            decreaseRadius = 0;
        } else if (progress >= mSafeMin && progress <= mSafeMax) {
            // This is float division, so factor keeps its fraction. innerRadius 66 over a span of
            // 30 gives 2.2, so progress 15 above mSafeMin maps to 33. A span wider than
            // innerRadius gives a factor below 1.
            float factor = (float) (innerRadius) / (mSafeMax - mSafeMin);
            decreaseRadius = factor * Math.abs(mSafeMin - progress);
        } else if (progress >= mMidMin && progress <= mMidMax) {
            // Float division as in the safe band. If mMidMax equals mMidMin, progress equal to
            // both divides by zero, giving an infinite factor and a NaN radius. The danger band
            // behaves the same way.
            float factor = (float) (innerRadius * 2 - innerRadius) / (mMidMax - mMidMin);
            decreaseRadius = factor * Math.abs(mMidMin - progress) + innerRadius;
        } else if (progress >= mDangerMin && progress <= mDangerMax) {
            float factor = (float) (outerRadius - 2 * innerRadius) / (mDangerMax - mDangerMin);
            decreaseRadius = factor * Math.abs(mDangerMin - progress) + innerRadius * 2;
        } else {
            decreaseRadius = outerRadius;
        }
        // call onDraw method
        postInvalidateOnAnimation();
    }

    /**
     * To set the range of the progress
     * @param mSafeMin safe ranges for progress
     * @param mSafeMax
     * @param mMidMin mid ranges for progress
     * @param mMidMax
     * @param mDangerMin danger ranges for progress
     * @param mDangerMax
     */
    public void setRange(int mSafeMin, int mSafeMax, int mMidMin, int mMidMax, int mDangerMin, int mDangerMax) {
        this.mSafeMin = mSafeMin;
        this.mSafeMax = mSafeMax;
        this.mMidMin = mMidMin;
        this.mMidMax = mMidMax;
        this.mDangerMin = mDangerMin;
        this.mDangerMax = mDangerMax;
    }

    // setter for alpha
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

    // Animate both the wave scale and the alpha
    private Animator generateAnimation() {
        // ObjectAnimator finds setWaveScale and setAlpha(int) by reflection from these names, so
        // renaming either setter stops that property from animating.
        ObjectAnimator waveAnimator = ObjectAnimator.ofFloat(this, "waveScale", 0.0f, 1.0f);
        waveAnimator.setDuration(animationTime);
        if (waveInterpolator != null)
            waveAnimator.setInterpolator(waveInterpolator);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setRepeatMode(ValueAnimator.RESTART);

        // ofInt matches the int overload setAlpha(int) declared here, which stores the value and
        // redraws; the view's own float alpha is left untouched.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "alpha", 255, 0);
        alphaAnimator.setDuration(animationTime);
        if (alphaInterpolator != null)
            alphaAnimator.setInterpolator(alphaInterpolator);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        // Both animators share the 2000 ms duration, so one scale cycle from 0 to 1 lines up with
        // one fade from 255 to 0.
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

    public void stopAnimation() {
        // startAnimation must run first, because animator is null until then.
        if (animator.isRunning()) {
            animator.end();
        }
    }
}

/*
 * Draws a hub-and-spoke diagram: one labelled central circle, plus a ring of smaller labelled
 * circles joined to it by lines, and reports taps on them as a selection. onDraw works out the
 * radii and every centre from the current view size and stores them. onTouchEvent hit-tests
 * against those stored values, so touches are resolved against the latest draw. The setters
 * replace labels and request a redraw, and the selection lives in one int that is forwarded to a
 * single listener.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.microchip.bluetooth.data.blesensorapp.R;

import java.util.List;

public class CustomNetworkCircleView extends View {

    private float centralCircleRadius = 50f;
    private float smallCircleRadius = 30f;
    private PointF centralCircleCenter;
    private PointF[] smallCircleCenters;

    private String centralCircleText = "MultiLink\nBLE_Sensor";
    private List<String> smallCircleText;

    private Paint circlePaint;
    private TextPaint textPaint;

    /**
     * -2 marks the central circle and 0 or more the small circle at that index; the listener
     * receives a shifted form of this value.
     */
    private int selectedCircleIndex = -1; // -1 means no circle is selected

    /**
     * Receives 0 for the central circle, i + 1 for small circle i, and -1 when a tap clears the
     * selection.
     */
    public interface OnCircleSelectedListener {
        void onCircleSelected(int index);
    }

    private OnCircleSelectedListener onCircleSelectedListener;

    public CustomNetworkCircleView(Context context) {
        super(context);
        init();
    }

    public CustomNetworkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomNetworkCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // The integer division happens before widening to float: a 1080 px wide view gives 135 for
        // the centre radius and 77 (not 77.14) for the small circles.
        centralCircleRadius = width / 8;
        smallCircleRadius = width / 14;

        // Draw central circle (center of the view)
        centralCircleCenter = new PointF(width / 2.0f, height / 2.0f);
        circlePaint.setColor(selectedCircleIndex == -2 ? Color.BLUE : getResources().getColor(R.color.colorPrimaryDark)); // Change color if selected
        canvas.drawCircle(centralCircleCenter.x, centralCircleCenter.y, centralCircleRadius, circlePaint);
        drawMultilineText(canvas, centralCircleText, centralCircleCenter.x, centralCircleCenter.y, centralCircleRadius * 2, centralCircleRadius * 2, textPaint, true);

        // Draw small circles if their text is provided
        if (smallCircleText != null) {
            smallCircleCenters = new PointF[smallCircleText.size()];
            // Circles are spaced evenly by angle. With four labels the step is π/2, so circle 0
            // sits right of centre and circle 1 below it, because screen y grows downward. An
            // empty list draws no circles because the loop body never runs.
            float angle = (float) (2 * Math.PI / smallCircleText.size());

            for (int i = 0; i < smallCircleText.size(); i++) {
                // Centres lie on an ellipse whose half-axes are half the width and half the
                // height, each minus the small radius, which keeps every small circle inside the
                // view: at width 1080 that is 540 − 77 = 463 px.
                PointF center = new PointF(
                        centralCircleCenter.x + (width / 2 - smallCircleRadius) * (float) Math.cos(i * angle),
                        centralCircleCenter.y + (height / 2 - smallCircleRadius) * (float) Math.sin(i * angle)
                );
                smallCircleCenters[i] = center;

                // Draw line from central circle to small circle
                circlePaint.setColor(Color.BLUE); // Line color
                circlePaint.setStrokeWidth(3f);
                // The line starts on the rim of the central circle at the same angle, so it does
                // not paint over the already drawn central circle.
                canvas.drawLine(
                        (float) (centralCircleCenter.x + centralCircleRadius * Math.cos(i * angle)),
                        (float) (centralCircleCenter.y + centralCircleRadius * Math.sin(i * angle)),
                        center.x, center.y, circlePaint
                );

                // Draw small circles
                circlePaint.setColor(selectedCircleIndex == i ? Color.BLUE : getResources().getColor(R.color.colorPrimary)); // Change color if selected
                canvas.drawCircle(center.x, center.y, smallCircleRadius, circlePaint);
                drawMultilineText(canvas, smallCircleText.get(i), center.x, center.y, smallCircleRadius * 2, smallCircleRadius * 2, textPaint, false);
            }
        }
    }


    /**
     * Lays text out centred in a box targetWidth wide, centred on (centerX, centerY). The radius
     * argument serves as the box height, and both callers pass the circle's diameter for width and
     * height.
     */
    private void drawMultilineText(Canvas canvas, String text, float centerX, float centerY, float targetWidth, float radius, TextPaint textPaint, boolean isCentralCircle) {
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // Check if the text height exceeds the target height
        if (staticLayout.getHeight() > radius) {
            // Ellipsize the text so it fits within the target area
            TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
            // Text taller than the box is cut with a trailing ellipsis to targetWidth × (radius /
            // textSize) pixels and laid out again: a central radius of 135 at text size 30 allows
            // 270 × 9 = 2430 px.
            CharSequence ellipsizedText = TextUtils.ellipsize(text, textPaint, targetWidth * (radius / textPaint.getTextSize()), ellipsize);
            staticLayout = new StaticLayout(ellipsizedText.toString(), textPaint, (int) targetWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }

        // Calculate the vertical offset to center the text within the circle
        float textHeight = staticLayout.getHeight();
        float textYOffset = (radius - textHeight) / 2;

        // Measure the widest line (not used for positioning)
        float maxLineWidth = 0.0f;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            maxLineWidth = Math.max(maxLineWidth, staticLayout.getLineWidth(i));
        }

        canvas.save();
        // Together with textYOffset, this puts the layout's top at centerY − textHeight / 2, so
        // the text block is centred vertically on the circle.
        canvas.translate(centerX - targetWidth / 2, centerY - radius / 2 + textYOffset);
        staticLayout.draw(canvas);
        canvas.restore();
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = event.getX();
            // The hit tests compare squared distances with the squared radius. The central circle
            // is tested first, so it wins any overlap, and it needs centralCircleCenter from an
            // earlier onDraw.
            float touchY = event.getY();

            // Check if the central circle is clicked
            if (Math.pow(touchX - centralCircleCenter.x, 2) + Math.pow(touchY - centralCircleCenter.y, 2) <= Math.pow(centralCircleRadius, 2)) {
                // Toggle selection of the central circle
                selectedCircleIndex = (selectedCircleIndex == -2) ? -1 : -2; // -2 indicates the central circle
                // Tapping the central circle while it is selected clears the selection; a tap from
                // any other state selects it.
                if (onCircleSelectedListener != null) {
                    onCircleSelectedListener.onCircleSelected(selectedCircleIndex == -2 ? 0 : -1); // Pass 0 for central circle
                }
                invalidate();
                return true;
            }

            // Check if any small circle is clicked
            if (smallCircleCenters != null) {
                for (int i = 0; i < smallCircleCenters.length; i++) {
                    PointF center = smallCircleCenters[i];
                    // Centres are null from setSmallCircleText until the next draw.
                    if (center != null && Math.pow(touchX - center.x, 2) + Math.pow(touchY - center.y, 2) <= Math.pow(smallCircleRadius, 2)) {
                        // Toggle selection of the clicked small circle
                        selectedCircleIndex = (selectedCircleIndex == i) ? -1 : i;
                        // A second tap on the same small circle deselects it, while a tap on
                        // another small circle moves the selection there.
                        if (onCircleSelectedListener != null) {
                            onCircleSelectedListener.onCircleSelected(selectedCircleIndex == -1 ? -1 : selectedCircleIndex + 1); // Adjust index for central circle
                        }
                        invalidate();
                        return true;
                    }
                }
            }
        }
        // ACTION_DOWN touches outside every circle, and every other action, fall through to View's
        // default handling.
        return super.onTouchEvent(event);
    }

    public void setCentralCircleText(String text) {
        centralCircleText = text;
        invalidate();
    }

    public void setSmallCircleText(List<String> textList) {
        smallCircleText = textList;
        smallCircleCenters = new PointF[textList.size()];
        invalidate();
    }

    public void setOnCircleSelectedListener(OnCircleSelectedListener listener) {
        this.onCircleSelectedListener = listener;
    }
}

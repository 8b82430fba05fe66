/*
 * Shows beacon details as text inside a white speech-bubble shape whose arrow points at a target
 * view or touch point. Each showPopup call fills the text through updateInfo, then points the
 * arrow down if the popover would not fit above the target (target top minus own height is zero or
 * less), otherwise up. It then places itself, either through RelativeLayout margins after a 100 ms
 * delay or by animating its x and y. The direction and the target's screen location stored by
 * showPopup are read in onDraw, so showPopup has to run before the first draw.
 */
package com.calrotec.beacon.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrotec.beacon.R;

public class CalrotecPopover extends TextView {

    /**
     * Which side of the bubble carries the arrow; showPopup only ever picks UP or DOWN, and onDraw
     * treats any value other than UP like DOWN.
     */
    private enum ePopupDirection {
        POPUP_DIRECTION_UP,
        POPUP_DIRECTION_DOWN,
        POPUP_DIRECTION_LEFT,
        POPUP_DIRECTION_RIGHT,
    };

	private ePopupDirection mPopupDirection = ePopupDirection.POPUP_DIRECTION_UP;
    private BitmapDrawable  mRotatedBackground;
	private RectF mPopupRect = new RectF();
	private 	Path path;
    private     Paint mPaint = new Paint();
    /**
     * These sizes are static, so every instance shares them, and each construction recomputes them
     * from the current display metrics.
     */
    private     static Point ARROW_HEIGHT_WIDTH;
    private     static int UP_DIRECTION_PADDING_TOP;
    private     static int DOWN_DIRECTION_PADDING_TOP;
    /**
     * Target view's on-screen left and top from the last showPopup; onDraw uses location[0] to
     * decide where the arrow tip goes.
     */
    private     int[] location;
    private Context mContext;
    private RadarLayout.BeaconInfo mBeaconInfo;
    private View mViewToShowPopover;

    private void init() {
        mPaint.setColor(Color.WHITE);
        // Convert into dp
        ARROW_HEIGHT_WIDTH = new Point();
        // applyDimension scales dp by screen density, e.g. at density 2.0 the 15 dp arrow becomes
        // 30 px, UP padding 20 px and DOWN padding 40 px.
        ARROW_HEIGHT_WIDTH.x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());
        ARROW_HEIGHT_WIDTH.y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());
        UP_DIRECTION_PADDING_TOP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
        DOWN_DIRECTION_PADDING_TOP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
    }

    public CalrotecPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalrotecPopover(Context context) {
        super(context);
        mContext = context;
        init();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mRotatedBackground != null) {
            mRotatedBackground.getBitmap().recycle();
            mRotatedBackground = null;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void showPopup(final View view, RadarLayout.BeaconInfo info) {
        // Stays invisible until the runnable has positioned it, so it is not seen at its old spot
        // with the new text.
        setVisibility(INVISIBLE);
        mBeaconInfo = info;
        updateInfo();
        // getWidth and getHeight inside the runnable are read 100 ms later, after the new text has
        // had a chance to be laid out.
        postDelayed(new Runnable() {
			@Override
			public void run() {
                location = new int[2];
                view.getLocationOnScreen(location);
                Rect touchDimensionRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

                // Example: target top 50 and popover height 120 give -70, so there is no room
                // above and the bubble opens downward.
                int onWindowTopDistance = view.getTop() - getHeight();
                int xAxisStartPoint;
                if(onWindowTopDistance <= 0) {
                    mPopupDirection = ePopupDirection.POPUP_DIRECTION_DOWN;
                    int drawableID = R.drawable.icon_popover_arrow_down;
                }
                else {
                    mPopupDirection = ePopupDirection.POPUP_DIRECTION_UP;
                    int drawableID = R.drawable.icon_popover_arrow_up;
                }

                // Divide by 2 to have arrow at center of popover
                xAxisStartPoint = view.getLeft() - getWidth()/2;
                // Add the padding as it is observing towards the base point
                xAxisStartPoint += (getPaddingLeft() + getPaddingRight())/2;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();

                // The popover must sit in a RelativeLayout, or this cast throws
                // ClassCastException.
                RelativeLayout.LayoutParams popoverParams = (RelativeLayout.LayoutParams)getLayoutParams();

                popoverParams.leftMargin = xAxisStartPoint;
                if(mPopupDirection == ePopupDirection.POPUP_DIRECTION_UP) {
                    // The bubble's bottom touches the target's top; top padding is the small value
                    // and bottom padding the large one, keeping text clear of the bottom arrow.
                    // The DOWN branch swaps them for a top arrow.
                    popoverParams.topMargin = view.getTop()-getHeight();
                    setPadding(getPaddingLeft(), UP_DIRECTION_PADDING_TOP, getPaddingRight(), DOWN_DIRECTION_PADDING_TOP);
                }
                else {
                    popoverParams.topMargin = view.getTop()+view.getHeight();
                    setPadding(getPaddingLeft(), DOWN_DIRECTION_PADDING_TOP, getPaddingRight(), UP_DIRECTION_PADDING_TOP);
                }
                // A negative start would push the bubble off the left edge, so it is pinned to
                // zero.
                if(xAxisStartPoint <= 0) {
                    popoverParams.leftMargin = 0;
                }
                setLayoutParams(popoverParams);
                setVisibility(VISIBLE);
			}
		},100);
    }

    /**
     * Touch variant: runs at once with the current size and moves the view by animating x and y,
     * leaving layout params unchanged.
     */
    public void showPopup(int touchPointX, int touchPointY, View view, RadarLayout.BeaconInfo info) {
        location = new int[2];
        view.getLocationOnScreen(location);
        mBeaconInfo = info;
        updateInfo();

        location = new int[2];
        view.getLocationOnScreen(location);

        // The direction still comes from the view's top, not from touchPointY.
        int onWindowTopDistance = view.getTop() - getHeight();
        int xAxisStartPoint;
        if (onWindowTopDistance <= 0) {
            mPopupDirection = ePopupDirection.POPUP_DIRECTION_DOWN;
        } else {
            mPopupDirection = ePopupDirection.POPUP_DIRECTION_UP;
        }

        // Divide by 2 to have arrow at center of popover
        xAxisStartPoint = touchPointX - getWidth() / 2;
        // Add the padding as it is observing towards the base point
        xAxisStartPoint += (getPaddingLeft() + getPaddingRight()) / 2;

        int topMargin = 0;
        if (mPopupDirection == ePopupDirection.POPUP_DIRECTION_UP) {
            // Example UP: touch y 400, height 120 puts the bubble's top at 280, so its bottom
            // meets the touch point.
            topMargin = touchPointY - getHeight();
            setPadding(getPaddingLeft(), UP_DIRECTION_PADDING_TOP, getPaddingRight(), DOWN_DIRECTION_PADDING_TOP);
        } else {
            topMargin = touchPointY + view.getHeight();
            setPadding(getPaddingLeft(), DOWN_DIRECTION_PADDING_TOP, getPaddingRight(), UP_DIRECTION_PADDING_TOP);
        }
        if (xAxisStartPoint <= 0) {
            xAxisStartPoint = 0;
        }

        animate().x(xAxisStartPoint).y(topMargin);
        setVisibility(VISIBLE);
    }

    @Override
    public void onDraw(Canvas canvas) {
    	// Popup indicator is drawn within view canvas
    	path = new Path();
        canvas.drawColor(Color.TRANSPARENT);

        // The arrow tip is centred by default. When half the width exceeds the target's screen x
        // (target near the left edge), it moves to location[0] plus one arrow width, e.g. width
        // 300 and x 40 give 40 + 30 = 70.
        int xAxisStartPoint = getWidth()/2;
        // If arrow is placed outside the view, we have to consider starting point from the touch points
        if(xAxisStartPoint > location[0]) {
            // Considering touch point as the start from left. Otherwise taking arrow starting point from view center
            xAxisStartPoint = location[0] + ARROW_HEIGHT_WIDTH.x;
        }
        else {
            xAxisStartPoint = getWidth()/2;
        }

    	if(mPopupDirection == ePopupDirection.POPUP_DIRECTION_UP) {
			// UP shape: a rectangle down to height minus arrow height, then a triangle with its
			// base centred on the tip x (half the arrow width each side) and its point on the
			// bottom edge.
			path.moveTo(0, 0); 
			path.lineTo(getWidth(), 0);
	        path.lineTo(getWidth(), getHeight()-ARROW_HEIGHT_WIDTH.y);
	        path.lineTo(xAxisStartPoint+ARROW_HEIGHT_WIDTH.x/2, getHeight()-ARROW_HEIGHT_WIDTH.y);
	        path.lineTo((float)(xAxisStartPoint), getHeight());
	        path.lineTo(xAxisStartPoint-ARROW_HEIGHT_WIDTH.x/2, getHeight()-ARROW_HEIGHT_WIDTH.y);
	        path.lineTo(0, getHeight()-ARROW_HEIGHT_WIDTH.y);
	        path.lineTo(0, 0);
    	}
    	else {
    		// DOWN shape mirrors it: the body starts one arrow height down and the triangle's
    		// point touches the top edge.
    		path.moveTo(0, ARROW_HEIGHT_WIDTH.y); 
	        path.lineTo(xAxisStartPoint-ARROW_HEIGHT_WIDTH.x/2, ARROW_HEIGHT_WIDTH.y);
	        path.lineTo((float)(xAxisStartPoint), 0);
	        path.lineTo(xAxisStartPoint+ARROW_HEIGHT_WIDTH.x/2, ARROW_HEIGHT_WIDTH.y);
	        path.lineTo(getWidth(), ARROW_HEIGHT_WIDTH.y);

    		path.lineTo(getWidth(), getHeight());
	        path.lineTo(0, getHeight());
	        path.lineTo(0, ARROW_HEIGHT_WIDTH.y);
    	}

    	 // Fill plus a 1 px stroke in white; the path is painted before super.onDraw so the
    	 // TextView's text lands on top of it.
    	 mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
         mPaint.setStrokeWidth(1f);
    	 canvas.drawPath(path, mPaint);
    	 super.onDraw(canvas);
    }

    /**
     * Builds the text from mType: 0 shows UUID, Major, Minor and RSSI; 1 shows Eddystone-style ids
     * or URL; 2 shows UUID with Id1 and Id2. A null info or any other type sets null text, which
     * displays as empty.
     */
    public void updateInfo() {
        String strToDisplay = null;
        if(mBeaconInfo != null) {
            if((mBeaconInfo.mType == 0)) {
                strToDisplay = "UUID : " + mBeaconInfo.mUuid + "\n" +
                        "Major : " + mBeaconInfo.max + "\n" +
                        "Minor : " + mBeaconInfo.min + "\n" +
                        "RSSI : " + mBeaconInfo.rssi;
            }
            else if((mBeaconInfo.mType == 1)) {
                // URL set and both ids present: ids shown. URL set and an id missing: URL shown.
                // URL null: ids shown even if null, which string concatenation prints as "null".
                if (mBeaconInfo.mUrl != null) {
                    if (mBeaconInfo.mNameSpaceId != null && mBeaconInfo.mInstanceId != null) {
                        strToDisplay = "NamespaceId : " + mBeaconInfo.mNameSpaceId + "\n" +
                                "InstanceId : " + mBeaconInfo.mInstanceId + "\n" +
                                "RSSI : " + mBeaconInfo.rssi;
                    } else {
                        strToDisplay = "URL : " + mBeaconInfo.mUrl + "\n" +
                                "RSSI : " + mBeaconInfo.rssi;
                    }
                } else {
                    strToDisplay = "NamespaceId : " + mBeaconInfo.mNameSpaceId + "\n" +
                            "InstanceId : " + mBeaconInfo.mInstanceId + "\n" +
                            "RSSI : " + mBeaconInfo.rssi;
                }
            }
            else if((mBeaconInfo.mType == 2)){
                strToDisplay = "UUID : " + mBeaconInfo.mUuid + "\n" +
                        "Id1 : " + mBeaconInfo.max + "\n" +
                        "Id2 : " + mBeaconInfo.min + "\n" +
                        "RSSI : " + mBeaconInfo.rssi;
            }
        }
        // setTextSize(float) uses sp, so the text is 10 sp.
        setTextSize(10);
        setText(strToDisplay);
    }

    public void hidePopup() {
        // GONE also removes the popover from layout; both showPopup variants make it VISIBLE
        // again.
        setVisibility(GONE);
    }
}

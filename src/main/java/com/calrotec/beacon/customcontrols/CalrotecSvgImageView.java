/*
 * Draws an SVG icon, optionally with a title under it, with separate colours for a normal and a
 * selected state. The constructor reads the SVG resources, colours, text size and control type
 * from styled attributes. onMeasure sizes the view from the SVG document size plus the text.
 * onDraw lazily renders each SVG into a view-sized bitmap tinted with its state colour, caches it,
 * and draws the one matching mIsSelected, which changeSelection toggles. Setting a new image or
 * detaching clears the cached bitmaps, so they are rebuilt on the next draw.
 */
package com.calrotec.beacon.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.calrotec.beacon.R;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class CalrotecSvgImageView extends ImageView {

    private Paint mPaint = new Paint();
    private SVG svgImage;
    private SVG   svgSelectedImage;
    private String mTitle;
    private int mTextNormalColor;
    private int mTextSelectedColor;
    private int mImageNormalStateColor;
    private int mImageSelectedStateColor;
    /**
     * Own selection flag, separate from View's selected state; isSelected returns this.
     */
    private boolean mIsSelected = false;
    /**
     * TYPE_IMAGE draws only the image; TYPE_IMAGE_TEXT adds TEXT_IMAGE_GAP plus the text size
     * below it in measuring and in FIT_XY rendering.
     */
    private int mControlType;
    private final int TYPE_IMAGE = 0;
    private final int TYPE_IMAGE_TEXT = 1;
    private final int TEXT_IMAGE_GAP = 40;
    /**
     * Cached renders; null means onDraw must render again at the current view size.
     */
    private BitmapDrawable mBitmap;
    private BitmapDrawable mSelectedBitmap;

    public CalrotecSvgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CalrotecSvgImageView);
        TypedValue typedValue = new TypedValue();
        array.getValue(R.styleable.CalrotecSvgImageView_svgDrawableId, typedValue);
        int svgImageId =  typedValue.resourceId;
        TypedValue selectedTypedValue = new TypedValue();
        array.getValue(R.styleable.CalrotecSvgImageView_svgDrawableSelectedId, selectedTypedValue);
        int svgSelectedImageId =  selectedTypedValue.resourceId;
        // resourceId 0 means the attribute was absent. A parse failure also leaves the SVG null,
        // and the view then measures 100 by 100 and draws nothing.
        if(svgImageId != 0) {
            try {
                svgImage = SVG.getFromResource(getResources(), svgImageId);
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        }
        if(svgSelectedImageId != 0) {
            try {
                svgSelectedImage = SVG.getFromResource(getResources(), svgSelectedImageId);
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        }

        /* Text attributes */
        float textSize = array.getDimension(R.styleable.CalrotecSvgImageView_textSize, 14);
        mTitle = array.getString(R.styleable.CalrotecSvgImageView_titleContent);
        mTextNormalColor = array.getColor(R.styleable.CalrotecSvgImageView_normalStateTextColor, Color.BLACK);
        // The selected text colour falls back to the normal one, so text does not change on
        // selection unless it is set. Both image colours default to black.
        mTextSelectedColor = array.getColor(R.styleable.CalrotecSvgImageView_selectedStateTextColor, mTextNormalColor);
        mPaint.setColor(mTextNormalColor);
        mPaint.setTextSize(textSize);

        /* Image attributes */
        mControlType = array.getInteger(R.styleable.CalrotecSvgImageView_type, TYPE_IMAGE);
        mImageNormalStateColor = array.getColor(R.styleable.CalrotecSvgImageView_normalStateImageColor, Color.BLACK);
        mImageSelectedStateColor = array.getColor(R.styleable.CalrotecSvgImageView_selectedStateImageColor, Color.BLACK);

        // The TypedArray must be recycled after its last read.
        array.recycle();
    }

    @Override
    public void onDetachedFromWindow() {
        // Recycling frees the pixel memory. The SVGs are nulled too, so after detaching nothing is
        // drawn until setSVGImageResourceId supplies a new image.
        if(mBitmap != null) {
            mBitmap.getBitmap().recycle();
            mBitmap = null;
        }
        if(mSelectedBitmap != null) {
            mSelectedBitmap.getBitmap().recycle();
            mSelectedBitmap = null;
        }
        svgSelectedImage = null;
        svgImage = null;
        super.onDetachedFromWindow();
    }

    private void setSvgImagesWidthAndHeight(int width, int height) {
        if (svgImage != null) {
            svgImage.setDocumentWidth(width);
            svgImage.setDocumentHeight(height);
        }
        if (svgSelectedImage != null) {
            svgSelectedImage.setDocumentWidth(width);
            svgSelectedImage.setDocumentHeight(height);
        }
    }

    private int getControlHeight () {
        if(mControlType == TYPE_IMAGE) {
            // Callers must ensure svgImage is non-null; onMeasure checks this. Example with text:
            // document 48 + text 14 + gap 40 = 102.
            return (int)svgImage.getDocumentHeight();
        }
        else {
            return (int)svgImage.getDocumentHeight() + (int)mPaint.getTextSize() + TEXT_IMAGE_GAP;
        }
    }

    private int getControlWidth() {
        if(mControlType == TYPE_IMAGE) {
            return (int)svgImage.getDocumentWidth();
        }
        else {
            // Wider of the image and the title, e.g. a 48 px image and an 80 px title give 80.
            return Math.max((int) svgImage.getDocumentWidth(), mTitle != null ? (int)mPaint.measureText(mTitle) : 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fallback size used when no SVG is loaded.
        int desiredWidth = 100;
        int desiredHeight = 100;

        //Measure Width
        if (svgImage != null) {
            desiredWidth = getControlWidth();
        }

        //Measure Height
        if (svgImage != null) {
            desiredHeight = getControlHeight();
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the spec size, AT_MOST caps the desired size (desired 102 with limit 80
        // gives 80), and UNSPECIFIED takes the desired size.
        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }
        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    private BitmapDrawable getBitmapFromSVG(SVG image, boolean isSelectedImage) {
        // Renders at the view's current size, so it needs a laid-out view with positive width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth() , getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (getScaleType() == ScaleType.FIT_XY) {
            if(mControlType == TYPE_IMAGE) {
                image.setDocumentHeight(getHeight());
                image.setDocumentWidth(getWidth());
            }
            else {
                // Leaves a strip for the title, e.g. height 150 with 14 px text gives 150 - 54 =
                // 96 for the image.
                image.setDocumentHeight(getHeight() - (mPaint.getTextSize() + TEXT_IMAGE_GAP));
                image.setDocumentWidth(getWidth());
            }
        }
        image.renderToCanvas(canvas);
        BitmapDrawable brawable = new BitmapDrawable(getResources(), bitmap);
        // A multiplier of 0xFF000000 zeroes every RGB channel and the added colour replaces it,
        // while alpha is kept, so the shape becomes a solid silhouette in the state colour.
        brawable.setColorFilter(new LightingColorFilter(0xFF000000, isSelectedImage ? mImageSelectedStateColor : mImageNormalStateColor));
        return brawable;
    }

    @Override
    public void onDraw(Canvas canvas) {

        int topPadding = 0;
        if(mBitmap == null && svgImage != null) {
            mBitmap = getBitmapFromSVG(svgImage, false);
        }
        // The selected bitmap comes from the selected SVG. For TYPE_IMAGE_TEXT without one, it is
        // the normal SVG tinted with the selected colour. A plain image without one has no
        // selected bitmap, so the normal bitmap is shown either way.
        if(mSelectedBitmap == null) {
            if(svgSelectedImage != null) {
                mSelectedBitmap = getBitmapFromSVG(svgSelectedImage, true);
            } else if(mControlType == TYPE_IMAGE_TEXT && svgImage != null){
                mSelectedBitmap = getBitmapFromSVG(svgImage, true);
            }
        }

        BitmapDrawable current = (mIsSelected && mSelectedBitmap != null) ? mSelectedBitmap : mBitmap;
        Bitmap newBitmap = current != null ? current.getBitmap() : null;
        if (newBitmap != null) {
            int textWidth = 0;

            if (mTitle != null) {
                textWidth = (int) mPaint.measureText(mTitle);
            }
            int textHeight = 0;
            if (mTitle != null) {
                textHeight = (int) mPaint.getTextSize();
            }

            if (getScaleType() == ScaleType.FIT_XY) {
                // FIT_XY bitmaps were already sized to the view, so they go straight to the
                // origin.
                canvas.drawBitmap(newBitmap, 0, 0, null);
            } else {
                System.out.println("Width : " + getWidth() + " Height : " + getHeight());
                if(mControlType == TYPE_IMAGE) {
                    // Horizontally centres the bitmap; TYPE_IMAGE also centres it vertically,
                    // while the text type keeps it at the top.
                    int sidePadding = (getWidth() - newBitmap.getWidth()) / 2;
                    topPadding = (getHeight() - newBitmap.getHeight()) / 2;
                    current.setBounds(sidePadding, topPadding, current.getIntrinsicWidth(), current.getIntrinsicHeight());
                }
                else {
                    int sidePadding = (getWidth() - newBitmap.getWidth()) / 2;
                    topPadding = 0;
                    current.setBounds(sidePadding, topPadding, current.getIntrinsicWidth(), current.getIntrinsicHeight());
                }
                current.draw(canvas);
            }
            if (mTitle != null) {
                // Centres the text horizontally, e.g. view width 100 and text width 60 give x =
                // 20. The baseline sits at the image's bottom edge.
                int topTextPadding = (getWidth() - textWidth) / 2;
                int bottomImagePadding = topPadding + newBitmap.getHeight();
                mPaint.setColor(mIsSelected ? mTextSelectedColor : mTextNormalColor);
                canvas.drawText(mTitle, topTextPadding, bottomImagePadding, mPaint);
            }
        }
    }

    /**
     * postInvalidate lets this be called from any thread; the redraw picks the bitmap and text
     * colour from the new flag.
     */
    public void changeSelection() {
        mIsSelected = !mIsSelected;
        postInvalidate();
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Replaces only the normal SVG. Both caches are cleared so the next draw re-renders, and
     * layout is requested because the measured size depends on the document size. If loading
     * throws, the old image and caches stay unchanged.
     */
    public void setSVGImageResourceId(int resourceId) {
        try {
            svgImage = SVG.getFromResource(getContext(), resourceId);
            mBitmap = null;
            mSelectedBitmap = null;
            requestLayout();
            invalidate();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Wraps an inflated layout holding an image view and a text view, and shows an SVG icon tinted in
 * one colour for the normal state and another for the selected state, with matching text colours.
 * The constructor only loads the SVGs and colours from XML attributes. initChildren must be called
 * once the image view has been laid out, since it renders both state bitmaps at that view's pixel
 * size. changeSelectionState then swaps between the two cached bitmaps and text colours.
 * onDetachedFromWindow recycles the bitmaps, so a re-attached button needs initChildren again
 * before it is toggled.
 */
package com.calrotec.beacon.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrotec.beacon.R;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class CalrotecImageButton extends LinearLayout{

    /**
     * Changed only by changeSelectionState; it starts false, so the button begins in the normal
     * state.
     */
    private boolean isSelectedState;
    private String mTitle;
    private int mImageNormalStateColor;
    private int mImageSelectedStateColor;
    private int mTextNormalColor;
    private int mTextSelectedColor;
    private ImageView mImgView;
    private TextView mTextView;
    /**
     * Built by initChildren and recycled on detach; null before the first initChildren call and
     * after detach.
     */
    private BitmapDrawable bmpNormalImage;
    private BitmapDrawable bmpSelectedImage;
    /**
     * Stays null if the attribute is absent or parsing fails, while initChildren needs it to be
     * non-null.
     */
    private SVG svgImage;
    /**
     * Optional; initChildren falls back to svgImage when this is null.
     */
    private SVG svgSelectedImage;
    private View child;

    /**
     * Reads the SVG resources and colours from the CalrotecSvgImageView attributes and inflates the
     * child layout. Nothing is rendered here because the image view has no size yet.
     */
    public CalrotecImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray style = this.getContext().obtainStyledAttributes(attrs, R.styleable.CalrotecSvgImageView);
        TypedValue value = new TypedValue();
        style.getValue(R.styleable.CalrotecSvgImageView_svgDrawableId, value);
        int drawableId = value.resourceId;
        TypedValue selectedValue = new TypedValue();
        style.getValue(R.styleable.CalrotecSvgImageView_svgDrawableSelectedId, selectedValue);
        int selectedDrawableId = selectedValue.resourceId;
        // A resourceId of 0 means the attribute was unset or not a resource reference, so no SVG
        // is loaded.
        if (drawableId != 0) {
            try {
                svgImage = SVG.getFromResource(getResources(), drawableId);
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        }
        if (selectedDrawableId != 0) {
            try {
                svgSelectedImage = SVG.getFromResource(getResources(), selectedDrawableId);
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        }
        mTitle = style.getString(R.styleable.CalrotecSvgImageView_titleContent);
        mTextNormalColor = style.getColor(R.styleable.CalrotecSvgImageView_normalStateTextColor, Color.BLACK);
        // The selected text colour defaults to the normal text colour, whereas the selected image
        // colour two lines down defaults to black.
        mTextSelectedColor = style.getColor(R.styleable.CalrotecSvgImageView_selectedStateTextColor, mTextNormalColor);
        mImageNormalStateColor = style.getColor(R.styleable.CalrotecSvgImageView_normalStateImageColor, Color.BLACK);
        mImageSelectedStateColor = style.getColor(R.styleable.CalrotecSvgImageView_selectedStateImageColor, Color.BLACK);
        // Recycled only after every attribute has been read, because the TypedArray cannot be used
        // afterwards.
        style.recycle();

        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        child = inflater.inflate(R.layout.calrotec_image_button, null);
        mImgView = (ImageView) child.findViewById(R.id.calrotecImageButtonImage);
        mTextView = (TextView) child.findViewById(R.id.calrotecImageButtonText);
        // The inflated layout fills this LinearLayout, so the button's size governs the image view
        // size that initChildren later reads.
        this.addView(child,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    /*
     * This will return a bitmap image according to the requested graphics
     * colours and graphics image view size
     */
    private BitmapDrawable getImageWithColors(SVG svgImage, int width, int height, int lightColor, int darkColor) {
        Bitmap bmpColor = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmpColor);
        // The document size is set to the bitmap size so the drawing is rendered at the view's
        // pixel size rather than its own declared size.
        svgImage.setDocumentHeight(height);
        svgImage.setDocumentWidth(width);
        svgImage.renderToCanvas(canvas);
        BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bmpColor);
        // With a black multiplier every RGB channel becomes 0 before the state colour is added, so
        // each pixel takes that colour and keeps its own alpha; e.g. a grey pixel 0x808080 with
        // add colour 0xFF0000 becomes pure red.
        bmpDrawable.setColorFilter(new LightingColorFilter(lightColor, darkColor));
        return bmpDrawable;
    }

    /*
     * Method for CalrotecImageButton initialization
     */
    public void initChildren() {
        // Width and height are read here, so this must run after layout: a zero-sized view makes
        // Bitmap.createBitmap throw.
        bmpNormalImage = getImageWithColors(svgImage, mImgView.getWidth(),
                mImgView.getHeight(), Color.BLACK, mImageNormalStateColor);
        bmpSelectedImage = getImageWithColors(svgSelectedImage != null ? svgSelectedImage : svgImage, mImgView.getWidth(),
                mImgView.getHeight(), Color.BLACK, mImageSelectedStateColor);

        mImgView.setImageDrawable(bmpNormalImage);
        mTextView.setText(mTitle);
        mTextView.setTextColor(mTextNormalColor);
        // setTextSize(float) takes scaled pixels, so this is 15sp.
        mTextView.setTextSize(15);
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null checks allow a detach with no prior initChildren call, and a second detach
        // after the bitmaps are gone.
        if (bmpNormalImage != null) {
            bmpNormalImage.getBitmap().recycle();
            bmpNormalImage = null;
        }

        if (bmpSelectedImage != null) {
            bmpSelectedImage.getBitmap().recycle();
            bmpSelectedImage = null;
        }
    }

    /*
     * Method for controlling selection/deselection of CalrotecImageButton
     */
    public void changeSelectionState() {
        // Relies on initChildren having built both bitmaps; before that the image view is given a
        // null drawable.
        isSelectedState = !isSelectedState;
        mImgView.setImageDrawable(isSelectedState?bmpSelectedImage:bmpNormalImage);
        mTextView.setTextColor(isSelectedState?mTextSelectedColor:mTextNormalColor);
        // Only the inflated child is redrawn, because both changed views live inside it.
        child.invalidate();
    }

    /*
     * Method to get the selected state
     */
    public boolean getSelected(){
        return isSelectedState;
    }

}

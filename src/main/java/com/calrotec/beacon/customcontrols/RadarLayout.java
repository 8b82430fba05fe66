/*
 * Draws a radar background of concentric rings centred on the bottom middle of the view and places
 * one inflated child view per scanned beacon on it. Each beacon's horizontal slot comes from the
 * widest free gap, and its height above the bottom edge comes from its RSSI. Scan results enter
 * through onBeaconCBReceived, which builds or updates a BeaconInfo per key under a lock on the
 * layout. It then posts a runnable to the UI thread that drops entries unseen for over five
 * seconds and adds or animates views by each entry's state. mhmBeacons, mBeaconsInfoCache and
 * mColumnList are shared by both steps, and both hold the same lock. setPopupView must run before
 * any tap or scan reaches the popover code, the host context must be CalrotecMainActivity, and the
 * background bitmap is rebuilt on resize and recycled on detach.
 */
package com.calrotec.beacon.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calrotec.beacon.R;
import com.calrotec.beacon.activities.CalrotecMainActivity;
import com.calrotec.beacon.database.BeaconListDbHandler;
import com.calrotec.beacon.fragments.MainScreenFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;

public class RadarLayout extends RelativeLayout {

    /**
     * Tag for the log lines written by the Eddystone branches of the scan loop.
     */
    private final String TAG = "RadorLayout";
    /**
     * The background bitmap becomes the view background; releaseBitmaps recycles and nulls both
     * fields together.
     */
    private Bitmap mBmpRadarBackground, mBmpBeacon;

    /**
     * View height saved by initRadarLayout; every beacon's top margin is counted up from this
     * bottom edge.
     */
    public int mHeight = 0;
    /**
     * Radius of the filled inner disk and the width of each ring band, both set by whichever
     * background builder ran last.
     */
    float mInnerRadius = 0;
    float mRadarRadius = 0;
    // RSSI ranges mapped to the radar circles
    private int mSafeMin = 10, mSafeMax = 50;
    private int mMidMin = 50, mMidMax = 75;
    private int mDangerMin = 75, mDangerMax = 100;
    /**
     * Milliseconds an entry may be missing from scans before its view is removed.
     */
    private static final long BEACON_TIMEOUT_TO_REMOVE_FROM_SCREEN = 5000;

    /**
     * Entries that have a view on screen, added by addNewBeaconToRow and dropped on timeout;
     * getNearestBeacon reorders this list in place.
     */
    private ArrayList<BeaconInfo> mBeaconsInfoCache = new ArrayList<>();

    /**
     * Outer radii of the three ring boundaries, counted from the bottom-centre point; setProgress
     * maps RSSI between them.
     */
    private float mFirstCircleRadius = 0f;
    private float mSecondCircleRadius = 0f;
    private float mThirdCircleRadius = 0f;
    private int mWidth = 0;
    private BeaconRowDataModel beaconRowDataModel;
    private BeaconListDbHandler beaconListDbHandler;
    /**
     * One listener shared by every beacon view; it reads the BeaconInfo from the clicked view's
     * tag.
     */
    private View.OnClickListener onBeaconClickListener;

    /**
     * The beacon view whose popup is open, or null when none is selected.
     */
    private View mSelectedBeacon;

    /**
     * Set in initRadarLayout: a top strip of 10% of the height, with the rest split into
     * MAX_RADAR_PORTIONS bands that size the beacon views.
     */
    private float mRadarTopPortionHeight;
    private float mRadarPortionHeight;
    private int mBeaconWidth;
    private int mBeaconHeight;

    /**
     * Half the beacon view's side; the side is rounded down to an even number of pixels so it is
     * exactly twice this value.
     */
    private float mBeaconCircleRadius;

    /**
     * Number of RSSI samples kept per beacon and averaged once all are present.
     */
    private static final int SAMPLING_COUNT = 10;

    // use 3 portions of radar layout
    private static final int MAX_RADAR_PORTIONS = 3;
    /**
     * Rows per band, used only to derive the beacon view height.
     */
    private static int MAX_ROWS_PER_SECTOR = 3;
    private static final int DEFAULT_COLS_PER_SECTOR = 15;
    /**
     * Static, so recounting it for one layout changes it for every instance.
     */
    private static int MAX_COLS_PER_SECTOR = DEFAULT_COLS_PER_SECTOR;
    private static final int MAX_ROWS_FOR_LESS_THAN_ONE_METER = 1;

    /**
     * Seven int arrays, one per row, where COLUMN_EMPTY marks a free column; built by
     * BeaconRowDataModel and read by getFreeColumnIndex.
     */
    private ArrayList<int[]> mFreeColumnsOnRow;
    private static final int MOVE_ANIMATION_DURATION = 500;
    /**
     * Every tracked entry by key, including ones that have no view yet.
     */
    private HashMap<String, BeaconInfo> mhmBeacons;
    private PopoverView mCurrentPopOverView;
    private CalrotecPopover mPopOver;
    private static final int COLUMN_EMPTY = 0;
    /**
     * Left-margin x positions in pixels held by beacon views on screen; getColumnPosition adds to
     * it and the timeout removal takes values out.
     */
    private ArrayList<Integer> mColumnList = new ArrayList<Integer>();

    private CalrotecMainActivity mainActivity;

    /**
     * Every constructor runs init, so the listeners, map and database handler exist whichever
     * constructor the inflater calls.
     */
    public RadarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarLayout(Context context) {
        super(context);
        init();
    }

    public RadarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Clicking the already selected beacon does nothing. Otherwise the popup opens unless the
        // information view is showing. The host context must be CalrotecMainActivity holding a
        // fragment tagged "MainScreenFragment".
        onBeaconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedBeacon == view) {
                    return;
                }
                mainActivity = (CalrotecMainActivity) getContext();
                MainScreenFragment msf = (MainScreenFragment) mainActivity.getFragmentManager().findFragmentByTag("MainScreenFragment");
                if (!msf.checkInformationViewVisisbility()) {
                    mPopOver.showPopup((View) view, (BeaconInfo) ((View) view)
                            .getTag());
                }
                mSelectedBeacon = view;
            }
        };
        // A tap on the radar background, not on a beacon, closes any open popover and popup and
        // clears the selection.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mCurrentPopOverView != null) {
                    mCurrentPopOverView.dissmissPopover(false);
                    mCurrentPopOverView = null;
                }
                mPopOver.hidePopup();
                mSelectedBeacon = null;
            }
        });

        // The row model's constructor replaces this map again on the first scan.
        mhmBeacons = new HashMap<>();
        mBeaconsInfoCache.clear();

        // Used in the scan loop to look up a URL for entries that are not Eddystone frames.
        beaconListDbHandler = new BeaconListDbHandler(getContext());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        System.out.println("Size change called");
        initRadarLayout(w, h);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmaps();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow recycled the background, so a reattached view rebuilds it, but only
        // when a size is already known.
        if (mBmpRadarBackground == null && mWidth > 0 && mHeight > 0) {
            initRadarLayout(mWidth, mHeight);
        }
    }

    /**
     * Example for 1080x1920: the top strip is 192 and each band is 576; the width gives 1080/15 =
     * 72 and the band gives 576/3 = 192, so the side is 72 and the radius 36. An odd minimum such
     * as 73 gives radius 36 and side 72.
     */
    private void initRadarLayout(int w, int h) {
        mWidth = w;
        mHeight = h;

        mRadarTopPortionHeight = getHeight() * .10f;
        mRadarPortionHeight = (getHeight() - mRadarTopPortionHeight) / MAX_RADAR_PORTIONS;

        mBeaconWidth = mWidth / DEFAULT_COLS_PER_SECTOR;
        mBeaconHeight = (int) (mRadarPortionHeight / MAX_ROWS_PER_SECTOR);
        mBeaconWidth = mBeaconHeight = Math.min(mBeaconWidth, mBeaconHeight);
        mBeaconCircleRadius = mBeaconWidth / 2;
        // update height and width after setting circle height and width
        mBeaconWidth = mBeaconHeight = (int) (mBeaconCircleRadius * 2);

        // MAX_COLS_PER_SECTOR is static, so this recount applies to every RadarLayout. The
        // mFreeColumnsOnRow arrays keep the length they had when the row model was built.
        MAX_COLS_PER_SECTOR = (int) (mWidth / (mBeaconCircleRadius * 2));
        // The old bitmaps are recycled before new ones are made, so a resize does not keep two
        // backgrounds alive.
        releaseBitmaps();

        // A width less than the height takes the portrait drawing; a square view takes the
        // landscape drawing.
        if (mWidth < mHeight) {
            mBmpRadarBackground = getRadorBackground(w, h);
        } else {
            mBmpRadarBackground = getRadorBackgroundForLandscale(w, h);
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                mBmpRadarBackground);
        setBackgroundDrawable(bitmapDrawable);
    }

    /**
     * Portrait example for 1080x1920: inner radius 1080/4 = 270, band (1920 - 270 - 100)/3 ≈
     * 516.7, rings ≈ 786.7, 1303.3 and 1820. Every circle is centred at (540, 1920), so only the
     * upper halves show.
     */
    private Bitmap getRadorBackground(final int pWidth, final int pHeight) {
        BitmapFactory.decodeResource(getContext()
                .getResources(), R.drawable.beacon_phone);
        Bitmap mBmpRadarBackgroundTemp = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas();
        Paint paintTemp = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerRadius = pWidth / 4;
        mRadarRadius = (pHeight - mInnerRadius - 100) / 3 - 0;
        mFirstCircleRadius = mInnerRadius + mRadarRadius;
        mSecondCircleRadius = mFirstCircleRadius + mRadarRadius;
        mThirdCircleRadius = mSecondCircleRadius + mRadarRadius;

        Paint paintBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintText = new Paint(Paint.LINEAR_TEXT_FLAG);
        paintText.setFakeBoldText(true);
        paintText.setColor(getResources().getColor(R.color.black));
        paintText.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        paintBlue.setStyle(Style.STROKE);
        paintBlue.setColor(getResources().getColor(R.color.featureTitleColor));
        paintBlue.setStrokeWidth(7);

        paintWhite.setStyle(Style.STROKE);
        paintWhite.setColor(getResources().getColor(R.color.white));
        paintWhite.setStrokeWidth(7);

        paintTemp.setStyle(Style.FILL);
        paintTemp.setColor(getResources().getColor(R.color.color_radar));
        canvasTemp.setBitmap(mBmpRadarBackgroundTemp);
        // The inner disk is filled, then outlined 5 px further out in the blue stroke.
        canvasTemp.drawCircle(pWidth / 2, pHeight, mInnerRadius, paintTemp);
        canvasTemp.drawCircle(pWidth / 2, pHeight, mInnerRadius + 5, paintBlue);

        canvasTemp.drawCircle(pWidth / 2, pHeight, mFirstCircleRadius, paintBlue);
        // A white ring drawn 7 px inside each blue ring gives each boundary a two-colour edge.
        canvasTemp.drawCircle(pWidth / 2, pHeight, mFirstCircleRadius - 7, paintWhite);
        // Label y values are offsets from the top edge of the bitmap, and x is fixed at one eighth
        // of the width.
        canvasTemp.drawText("far", (pWidth / 8), mInnerRadius + ((mFirstCircleRadius - mInnerRadius) / 2), paintText);

        canvasTemp.drawCircle(pWidth / 2, pHeight, mSecondCircleRadius, paintBlue);
        canvasTemp.drawCircle(pWidth / 2, pHeight, mSecondCircleRadius - 7, paintWhite);
        canvasTemp.drawText("near", (pWidth / 8), mFirstCircleRadius + ((mSecondCircleRadius - mFirstCircleRadius) / 2), paintText);

        canvasTemp.drawCircle(pWidth / 2, pHeight, mThirdCircleRadius, paintBlue);
        canvasTemp.drawCircle(pWidth / 2, pHeight, mThirdCircleRadius - 7, paintWhite);
        canvasTemp.drawText("immediate", (pWidth / 8), mSecondCircleRadius + ((mThirdCircleRadius - mSecondCircleRadius) / 2), paintText);

        return mBmpRadarBackgroundTemp;
    }

    /**
     * Landscape example for 1920x1080: inner radius 180, band (1080 - 180 - 100)/3 ≈ 266.7, rings
     * ≈ 446.7, 713.3 and 980, all centred at (960, 1080).
     */
    private Bitmap getRadorBackgroundForLandscale(final int pWidth, final int pHeight) {
        final Bitmap bitmap = BitmapFactory.decodeResource(getContext()
                .getResources(), R.drawable.beacon_phone);
        Bitmap mBmpRadarBackgroundTemp = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas();
        Paint paintTemp = new Paint(Paint.ANTI_ALIAS_FLAG);

        mInnerRadius = pHeight / 6;
        mRadarRadius = (pHeight - mInnerRadius - 100) / 3 - 0;
        mFirstCircleRadius = mInnerRadius + mRadarRadius;
        mSecondCircleRadius = mFirstCircleRadius + mRadarRadius;
        mThirdCircleRadius = mSecondCircleRadius + mRadarRadius;

        Paint paintBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintText = new Paint(Paint.LINEAR_TEXT_FLAG);
        paintText.setFakeBoldText(true);
        paintText.setColor(getResources().getColor(R.color.black));
        paintText.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        paintBlue.setStyle(Style.STROKE);
        paintBlue.setColor(getResources().getColor(R.color.featureTitleColor));
        paintBlue.setStrokeWidth(7);

        paintWhite.setStyle(Style.STROKE);
        paintWhite.setColor(getResources().getColor(R.color.white));
        paintWhite.setStrokeWidth(7);

        paintTemp.setStyle(Style.FILL);
        paintTemp.setColor(getResources().getColor(R.color.color_radar));
        canvasTemp.setBitmap(mBmpRadarBackgroundTemp);
        canvasTemp.drawCircle((pWidth / 2), pHeight, mInnerRadius, paintTemp);
        canvasTemp.drawCircle(pWidth / 2, pHeight, mInnerRadius + 5, paintBlue);

        // One Rect is reused to measure each label so that its text is centred on the vertical
        // midline.
        Rect bounds = new Rect();
        canvasTemp.drawCircle(pWidth / 2, pHeight, mFirstCircleRadius, paintBlue);
        canvasTemp.drawCircle(pWidth / 2, pHeight, mFirstCircleRadius - 7, paintWhite);
        String farString = "far";
        paintText.getTextBounds(farString, 0, farString.length(), bounds);
        // "far" goes half a band inside the outer ring: 1080 - 980 + 133.3 ≈ 233 from the top, in
        // the outermost band.
        canvasTemp.drawText(farString, (pWidth / 2) - (bounds.width() / 2), pHeight - mThirdCircleRadius + mRadarRadius / 2, paintText);

        canvasTemp.drawCircle(pWidth / 2, pHeight, mSecondCircleRadius, paintBlue);
        canvasTemp.drawCircle(pWidth / 2, pHeight, mSecondCircleRadius - 7, paintWhite);
        String nearString = "near";
        paintText.getTextBounds(nearString, 0, nearString.length(), bounds);
        // "near": 1080 - 713.3 + 133.3 = 500 from the top, in the middle band.
        canvasTemp.drawText(nearString, (pWidth / 2) - (bounds.width() / 2), pHeight - mSecondCircleRadius + mRadarRadius / 2, paintText);

        canvasTemp.drawCircle(pWidth / 2, pHeight, mThirdCircleRadius, paintBlue);
        canvasTemp.drawCircle(pWidth / 2, pHeight, mThirdCircleRadius - 7, paintWhite);
        String immediateText = "immediate";

        paintText.getTextBounds(immediateText, 0, immediateText.length(), bounds);
        // "immediate": 1080 - 446.7 + 133.3 ≈ 767 from the top, in the band just outside the inner
        // disk.
        canvasTemp.drawText(immediateText, (pWidth / 2) - (bounds.width() / 2), pHeight - mFirstCircleRadius + mRadarRadius / 2, paintText);

        // The phone image is drawn last, centred horizontally and resting on the bottom edge, over
        // the inner disk.
        canvasTemp.drawBitmap(bitmap, (pWidth / 2) - (bitmap.getWidth() / 2), pHeight - bitmap.getHeight(), paintTemp);
        return mBmpRadarBackgroundTemp;
    }

    /**
     * Draws a black filled circle that fills a new ARGB_8888 bitmap of the beacon size; the rest
     * of the bitmap stays transparent.
     */
    private Bitmap getBeaconBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mBeaconWidth, mBeaconHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.setBitmap(bitmap);
        canvas.drawCircle(mBeaconWidth / 2, mBeaconHeight / 2,
                mBeaconCircleRadius, paint);
        return bitmap;
    }

    /**
     * Recycles whichever bitmaps exist and nulls both fields; the null is what lets
     * onAttachedToWindow rebuild the background.
     */
    private void releaseBitmaps() {
        Bitmap bitMapArray[] = {mBmpBeacon, mBmpRadarBackground};
        int length = bitMapArray.length;
        Bitmap bitmap;
        for (int i = 0; i < length; i++) {
            bitmap = bitMapArray[i];
            if (bitmap != null)
                bitmap.recycle();
        }
        mBmpRadarBackground = null;
        mBmpBeacon = null;
    }

    /**
     * Passes the beacons received from a scan to the row data model.
     */
    public void onBeaconCBReceived(Collection<Beacon> beaconList) {
        // The row model is created on the first scan; its constructor sizes the row arrays from
        // the current MAX_COLS_PER_SECTOR and replaces mhmBeacons.
        if (beaconRowDataModel == null) {
            beaconRowDataModel = new BeaconRowDataModel();
        }
        beaconRowDataModel.onBeaconCBReceived(beaconList);
    }

    /**
     * Returns the entry with the smallest distance, or null when the cache is empty; the sort
     * leaves the shared list reordered.
     */
    public BeaconInfo getNearestBeacon() {
        // Sort array to get nearest beacon
        Collections.sort(mBeaconsInfoCache, new Comparator<BeaconInfo>() {

            @Override
            public int compare(BeaconInfo lhs, BeaconInfo rhs) {
                return Double.compare(lhs.distance, rhs.distance);
            }
        });
        if (mBeaconsInfoCache.size() > 0) {
            return mBeaconsInfoCache.get(0);
        }
        return null;
    }

    /**
     * A null argument returns null; otherwise this relies on the row model, which exists only
     * after the first onBeaconCBReceived call.
     */
    public BeaconInfo getBeaconByInfo(BeaconInfo beacon) {
        if (beacon == null) {
            return null;
        }
        return beaconRowDataModel.getBeaconInfoFromVisibleBeacons(beacon);
    }

    /**
     * Returns the cache list itself, so callers see later adds, removals and the reordering done
     * by getNearestBeacon.
     */
    public ArrayList<BeaconInfo> getAllVisibleBeaconsInfo() {
        return mBeaconsInfoCache;
    }

    /**
     * Turns scan results into BeaconInfo entries and places, moves and removes their views; it
     * keeps its state in the enclosing layout's fields.
     */
    private class BeaconRowDataModel {

        public BeaconRowDataModel() {
            // Create 2 dimensional array for 7 rows, each row contains total
            // number of columns
            mFreeColumnsOnRow = new ArrayList<>(7);
            // Each row starts with MAX_COLS_PER_SECTOR zeros, so every column is COLUMN_EMPTY.
            for (int i = 0; i < 7; i++) {
                mFreeColumnsOnRow.add(i, new int[RadarLayout.MAX_COLS_PER_SECTOR]);
            }

            mhmBeacons = new HashMap<>();
        }

        /**
         * Builds the key from identifiers 1 and 2 as integers: values 100 and 7 give "100/7". The
         * list must hold at least three identifiers.
         */
        private String beaconKey(List<Identifier> ids) {
            String beaconKey = "";
            beaconKey = ids.get(1).toInt() + "/" + ids.get(2).toInt();
            return beaconKey;
        }

        /**
         * A null entry means a first sighting; -1 in radarRow and radarCol marks it as having no
         * view yet.
         */
        private BeaconInfo createOrUpdateBeaconInfo(BeaconInfo beaconInfo,
                                                    int row, List<Identifier> ids, Beacon beacon, int frameType, int Type) {
            if (beaconInfo == null) {
                beaconInfo = new BeaconInfo();
                beaconInfo.radarCol = -1;
                beaconInfo.radarRow = -1;
            }
            // Types 0 and 2 take the UUID and the two integer ids; a type 1 entry with frameType 1
            // stores the namespace and instance ids as hex text.
            if (Type == 2 || Type == 0) {
                beaconInfo.mUuid = ids.get(0).toString();
                beaconInfo.max = ids.get(1).toInt();
                beaconInfo.min = ids.get(2).toInt();
            } else {
                if (frameType == 1) {
                    beaconInfo.mNameSpaceId = byteArrayToHex(beacon.getId1().toByteArray());
                    beaconInfo.mInstanceId = byteArrayToHex(beacon.getId2().toByteArray());
                }
            }
            beaconInfo.distance = beacon.getDistance();
            Log.e("Beacon Txpower", beacon.getTxPower() + "");
            // The stored rssi is the raw RSSI less an offset from the transmit power. With RSSI
            // -70 and power -59, types 1 and 2 give -70 - (-18) = -52 and type 0 gives -70 - (-12)
            // = -58.
            if (Type == 1) {
                beaconInfo.rssi = beacon.getRssi()
                        - (beacon.getTxPower() + 41);
            } else if (Type == 2) {
                beaconInfo.rssi = beacon.getRssi()
                        - (beacon.getTxPower() + 41);
            } else {
                beaconInfo.rssi = beacon.getRssi()
                        - (beacon.getTxPower() + 47);
            }
            beaconInfo.lastUpdateTimestamp = System.currentTimeMillis();
            beaconInfo.mType = Type;

            // With a transmit power of -59 this stores -18.
            beaconInfo.mTxPower = beacon.getTxPower() + 41;


            // radarRow -1 marks an entry that has no view yet. addNewBeaconToRow later sets
            // radarRow to 0, and nothing here copies newRadarRow back into it. So later scans
            // report MOVED once the entry has a view.
            if (beaconInfo.radarRow == -1 || beaconInfo.beaconState == eBeaconState.BEACON_STATE_NEW) {
                beaconInfo.beaconState = eBeaconState.BEACON_STATE_NEW;
                beaconInfo.radarRow = row;
                return beaconInfo;
            }
            // When this entry's view is selected, the popup refresh is posted to the popup's UI
            // thread, because the scan callback may run on another thread.
            if (mSelectedBeacon == beaconInfo.vBeacon) {
                // to update distance in popup rssi
                mPopOver.post(new Runnable() {
                    @Override
                    public void run() {
                        mPopOver.updateInfo();
                    }
                });
            }

            // An entry that has no view and keeps its row stays UNCHANGED; any other case that
            // reaches this point is MOVED and records the new row.
            if (beaconInfo.radarRow == row && beaconInfo.vBeacon == null) {
                beaconInfo.beaconState = eBeaconState.BEACON_STATE_UNCHANGED;
            } else {
                if (beaconInfo.radarRow != row || beaconInfo.vBeacon != null) {
                    beaconInfo.beaconState = eBeaconState.BEACON_STATE_MOVED;
                    beaconInfo.newRadarRow = row;
                }
            }
            return beaconInfo;
        }

        /**
         * Runs in two stages: the loop updates the model under the layout lock on the caller's
         * thread, and the posted runnable changes views on the UI thread under the same lock.
         */
        public void onBeaconCBReceived(Collection<Beacon> beaconList) {
            synchronized (RadarLayout.this) {
            // Iterates over a copy, so the caller's collection is never read while the loop runs.
            ArrayList<Beacon> beaconLstVisible = new ArrayList<>(beaconList);
            ArrayList<BeaconInfo> beaconsInfo = new ArrayList<>(
                    mBeaconsInfoCache);

            final ArrayList<BeaconInfo> beaconShouldBeUpdatedList = new ArrayList<>();

            BeaconInfo beaconInfo = null;
            // Keys seen in this scan; the posted runnable treats any tracked key missing from it
            // as a candidate for removal.
            final HashMap<String, BeaconInfo> receivedMap = new HashMap<String, BeaconInfo>();
            int radarRow;
            String instanceBasedKey = null;


            Log.i("RadarLayout", "Beacon State colums" + mColumnList.toString());

            // beacon info

            int type = 0;
            int format = 0;
            String uc = null;
            List<Identifier> ids;
            for (Beacon beacon : beaconLstVisible) {
                // Each beacon's own telemetry: a UID or URL frame without extra data fields has none.
                long tlmBatteryVoltage = 0;
                long pduCount = 0;
                long tlmUptime = 0;
                long tlmTemparature = 0;

                format = 0;
                // Type 0 or 2 depends only on the type code; the two Eddystone branches below
                // override it with 1.
                type = (beacon.getBeaconTypeCode() == 533) ? 0 : 2;
                if ((beacon.getServiceUuid() == 0xfeaa) && (beacon.getBeaconTypeCode() == 0x00)) {
                    // This is a Eddystone-UID frame
                    Identifier namespaceId = beacon.getId1();
                    Identifier instanceId = beacon.getId2();
                    Log.d(TAG, "I see a beacon transmitting namespace id: " + namespaceId +
                            " and instance id: " + instanceId +
                            " approximately " + beacon.getDistance() + " meters away.");
                    // When extra data fields are present, positions 0 to 4 are read as version,
                    // voltage, temperature, PDU count and uptime.
                    if (beacon.getExtraDataFields().size() > 0) {
                        long telemetryVersion = beacon.getExtraDataFields().get(0);
                        tlmBatteryVoltage = beacon.getExtraDataFields().get(1);
                        tlmTemparature = beacon.getExtraDataFields().get(2);
                        pduCount = beacon.getExtraDataFields().get(3);
                        tlmUptime = beacon.getExtraDataFields().get(4);
                        Log.d(TAG, "The above beacon is sending telemetry version " + telemetryVersion + ", " +
                                "has been up for : " + tlmUptime + " seconds, " +
                                "has a battery level of " + tlmBatteryVoltage + " mV, " +
                                "and has transmitted " + pduCount + " advertisements.");
                    }

                    // Format 1 marks a UID frame and format 2 a URL frame; any other beacon keeps
                    // format 0.
                    type = 1;
                    format = 1;
                } else if ((beacon.getServiceUuid() == 0xfeaa) && (beacon.getBeaconTypeCode() == 0x10)) {
                    // This is a Eddystone-URL frame
                    uc = UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray());
                    Log.d(TAG, "I see a beacon transmitting a url: " + uc +
                            " approximately " + beacon.getDistance() + " meters away.");
                    if (beacon.getExtraDataFields().size() > 0) {
                        long telemetryVersion = beacon.getExtraDataFields().get(0);
                        tlmBatteryVoltage = beacon.getExtraDataFields().get(1);
                        tlmTemparature = beacon.getExtraDataFields().get(2);
                        pduCount = beacon.getExtraDataFields().get(3);
                        tlmUptime = beacon.getExtraDataFields().get(4);
                        Log.d(TAG, "The above beacon is sending telemetry version " + telemetryVersion + ", " +
                                "has been up for : " + tlmUptime + " seconds, " +
                                "has a battery level of " + tlmBatteryVoltage + " mV, " +
                                "and has transmitted " + pduCount + " advertisements.");
                    }
                    type = 1;
                    format = 2;
                }
                // radars

                radarRow = getRowNumberByInstance(beacon.getDistance());
                /**
                 * Add or update beacon information
                 */
                ids = beacon.getIdentifiers();

                // Types 0 and 2 are keyed by their integer ids; Eddystone frames are keyed by
                // Bluetooth address.
                if (type == 0 || type == 2) {
                    instanceBasedKey = beaconKey(ids);
                } else {
                    instanceBasedKey = beacon.getBluetoothAddress();
                }
                // A key not yet in mhmBeacons passes null, which creates a new entry.
                beaconInfo = createOrUpdateBeaconInfo(
                        mhmBeacons.get(instanceBasedKey), radarRow, ids, beacon, format, type);

                //for telemetry beacon

                if (format == 1 || format == 2) {
                    beaconInfo.mTlmBatteryVoltage = tlmBatteryVoltage;
                    beaconInfo.mPduCount = pduCount;
                    beaconInfo.mTlmUptime = tlmUptime;
                    beaconInfo.mTlmTemparature = tlmTemparature;

                }

                // Each scan resets the URL: URL frames take the decoded value, UID frames stay
                // empty, and the rest are looked up in the database by UUID and the two ids.
                beaconInfo.mUrl = "";

                if ((format == 2 && type == 1)) {
                    beaconInfo.mUrl = uc;
                } else if (format != 1) {
                    beaconInfo.mUrl = beaconListDbHandler.getUrlOfMatchingBeacon(beaconInfo.mUuid, String.valueOf(beaconInfo.max), String.valueOf(beaconInfo.min));
                }

                beaconInfo.mBluetoothName = beacon.getBluetoothName();
                beaconInfo.mManufacture = beacon.getManufacturer();
                beaconInfo.mAddress = beacon.getBluetoothAddress();
                beaconInfo.mBeaconKey = instanceBasedKey;

                // A key seen twice in one scan reuses one object that appears twice in the update
                // list; the second pass finds it already reset to UNCHANGED and does nothing.
                mhmBeacons.put(instanceBasedKey, beaconInfo);
                receivedMap.put(instanceBasedKey, beaconInfo);
                beaconShouldBeUpdatedList.add(beaconInfo);
            }

            // View changes must run on the UI thread, and the lock is taken again because another
            // scan callback may start before this runnable runs.
            RadarLayout.this.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (RadarLayout.this) {
                    // Hide popup view if no beacon is selected
                    if (mSelectedBeacon == null) {
                        mPopOver.hidePopup();
                    }

                    // Clear disappered beacons
                    Iterator<String> it = mhmBeacons.keySet().iterator();
                    ArrayList<String> beaconsKeyToBeRemoved = new ArrayList<>();
                    while (it.hasNext()) {
                        String beaconKey = it.next();
                        BeaconInfo beaconInfo = receivedMap.get(beaconKey);

                        if (beaconInfo == null) {
                            beaconInfo = mhmBeacons.get(beaconKey);
                            // Only entries missing from this scan and last updated more than 5000
                            // ms ago are removed; their keys are collected and deleted after the
                            // loop so the map is not changed while it is being iterated.
                            if ((System.currentTimeMillis() - beaconInfo.lastUpdateTimestamp) > BEACON_TIMEOUT_TO_REMOVE_FROM_SCREEN) {
                                mainActivity = (CalrotecMainActivity) getContext();

                                // If this entry had opened the proximity layout, it is closed
                                // before the entry goes.
                                if (beaconInfo.mProximityState) {
                                    mainActivity.disableProximityLayout();
                                    beaconInfo.mProximityState = false;
                                }

                                // Hide popover if that beacon was selected
                                if (beaconInfo.vBeacon == mSelectedBeacon) {
                                    mPopOver.hidePopup();
                                }
                                removeView(beaconInfo.vBeacon);
                                // The column is removed by finding its index first, because
                                // remove(int) on this list would treat the pixel value as an
                                // index.
                                int index = mColumnList.indexOf(beaconInfo.mColumn);
                                if (index > -1) {
                                    mColumnList.remove(index);
                                }

                                // BeaconInfo does not override equals, so this removes the very
                                // same object.
                                mBeaconsInfoCache.remove(beaconInfo);
                                beaconsKeyToBeRemoved.add(beaconKey);
                            }
                        }
                    }

                    for (String key : beaconsKeyToBeRemoved) {
                        mhmBeacons.remove(key);
                    }

                    for (BeaconInfo beaconInfo : beaconShouldBeUpdatedList) {
                        switch (beaconInfo.beaconState) {
                            case BEACON_STATE_NEW:
                                Log.i("RadarLayout", "Beacon State Newly Added");
                                // The view is placed first, then the first RSSI sample is stored
                                // at mCount, which is 0 for a new entry.
                                beaconRowDataModel.addNewBeaconToRow(beaconInfo);

                                beaconInfo.mRssivalues.add(beaconInfo.mCount, beaconInfo.rssi);

                                break;
                            case BEACON_STATE_MOVED:
                                Log.i("RadarLayout", "Beacon State Moved");
                                // mCount cycles 0 to 9 and picks the position for this
                                // sample.
                                beaconInfo.mCount = beaconInfo.mCount + 1;

                                if (beaconInfo.mCount == SAMPLING_COUNT)
                                    beaconInfo.mCount = 0;
                                try {
                                    // A position that already holds a sample is replaced, so the
                                    // list keeps at most ten. The average below always reads
                                    // positions 0 to 9.
                                    if (beaconInfo.mRssivalues.size() > beaconInfo.mCount) {
                                        beaconInfo.mRssivalues.set(beaconInfo.mCount, beaconInfo.rssi);
                                    } else {
                                        beaconInfo.mRssivalues.add(beaconInfo.mCount, beaconInfo.rssi);
                                    }
                                    // Mean of the ten samples: five readings of -60 and five
                                    // of -70 give -65. Until ten samples exist, get(9) throws
                                    // before rssi is assigned. rssi then keeps the latest raw
                                    // value, and the catch still repositions the beacon.
                                    beaconInfo.rssi = (beaconInfo.mRssivalues.get(0) + beaconInfo.mRssivalues.get(1) + beaconInfo.mRssivalues.get(2) + beaconInfo.mRssivalues.get(3) +
                                            beaconInfo.mRssivalues.get(4) + beaconInfo.mRssivalues.get(5) + beaconInfo.mRssivalues.get(6) + beaconInfo.mRssivalues.get(7) +
                                            beaconInfo.mRssivalues.get(8) + beaconInfo.mRssivalues.get(9)) / 10;

                                    Log.d("DEBUG_LOG", "beaconInfo.rssi = " + beaconInfo.rssi);
                                    Log.d("DEBUG_LOG", "beaconInfo.distance = " + beaconInfo.distance);
                                    Log.d("DEBUG_LOG", "beaconInfo.mrow = " + beaconInfo.mRow);
                                    Log.d("DEBUG_LOG", "beaconInfo.radarrow = " + beaconInfo.radarRow);
                                    Log.d("DEBUG_LOG", "beaconInfo.mTxPower = " + beaconInfo.mTxPower);

                                    beaconRowDataModel.moveBeaconToNewRow(beaconInfo);
                                } catch (IndexOutOfBoundsException ex) {
                                    // fewer than SAMPLING_COUNT values collected so far
                                    beaconRowDataModel.moveBeaconToNewRow(beaconInfo);
                                    ex.printStackTrace();
                                }
                                break;
                            case BEACON_STATE_REMOVED:
                                Log.i("RadarLayout", "Beacon State removed");
                                if (mColumnList != null && mColumnList.size() > 0 && mColumnList.contains(beaconInfo.mColumn)) {
                                    mColumnList.remove(Integer.valueOf(beaconInfo.mColumn));
                                }
                                break;
                            case BEACON_STATE_UNCHANGED:
                                Log.i("RadarLayout", "Beacon State unchanged");
                                break;
                        }
                        // Resetting here is what stops the NEW check in createOrUpdateBeaconInfo
                        // from treating the entry as new again and inflating a second view on the
                        // next scan.
                        beaconInfo.beaconState = eBeaconState.BEACON_STATE_UNCHANGED;
                    }
                    }
                }
            });
            }
        }

        /**
         * The height comes from the RSSI through setProgress, and the x position comes from the
         * widest free gap in getColumnPosition.
         */
        private void addNewBeaconToRow(BeaconInfo beaconInfo) {
            int margin = setProgress(beaconInfo.rssi);
            beaconInfo.mColumn = getColumnPosition();
            beaconInfo.mRow = margin;
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);

            // It is inflated without a parent, so layout params are created and set explicitly
            // before addView.
            View beacon = inflater.inflate(R.layout.beacon, null);
            ImageView beaconImage = (ImageView) (beacon.findViewById(R.id.image));
            // The icon follows the type: 0 uses ibeacon_icon, 2 uses alt_beacon and 1 uses
            // eddystone.
            if (beaconInfo.mType == 0)
                beaconImage.setImageBitmap(BitmapFactory.decodeResource(
                        getContext().getResources(), R.drawable.ibeacon_icon));
            else if (beaconInfo.mType == 2)
                beaconImage.setImageBitmap(BitmapFactory.decodeResource(
                        getContext().getResources(), R.drawable.alt_beacon));
            else if (beaconInfo.mType == 1)
                beaconImage.setImageBitmap(BitmapFactory.decodeResource(
                        getContext().getResources(), R.drawable.eddystone));

            final Bitmap bitmap = BitmapFactory.decodeResource(getContext()
                    .getResources(), R.drawable.eddystone, null);

            int beaconWidth = bitmap.getWidth();
            RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(mBeaconWidth, mBeaconHeight);

            // The column value is the view's left edge; for example, mHeight 1920 and mRow 500 put
            // its top edge at 1420.
            LayoutParams.leftMargin = beaconInfo.mColumn;
            LayoutParams.topMargin = mHeight - beaconInfo.mRow;

            beacon.setLayoutParams(LayoutParams);
            RadarLayout.this.addView(beacon);
            beacon.setOnClickListener(onBeaconClickListener);
            // The view id is the sum of the two integer ids.
            beacon.setId(beaconInfo.max + beaconInfo.min);
            beaconInfo.vBeacon = beacon;

            // beaconinfo row is old,new row and col should be in positive
            // values
            beaconInfo.radarCol = 0;
            beaconInfo.radarRow = 0;

            String beaconKey = beaconInfo.max + "/" + beaconInfo.min;

            // The tag lets the click listener and the popup find this entry from the view.
            beacon.setTag(beaconInfo);
            mBeaconsInfoCache.add(beaconInfo);
            // Restore beacon state popup remains on screen
            if (mSelectedBeacon != null) {
                BeaconInfo beaconInfoSelected = (BeaconInfo) mSelectedBeacon.getTag();
                if (beaconInfoSelected.isEquals(beaconInfo) && beaconInfo.mBeaconKey.equals(beaconInfoSelected.mBeaconKey)) {
                    mSelectedBeacon = beacon;
                    mainActivity = (CalrotecMainActivity) getContext();
                    MainScreenFragment msf = (MainScreenFragment) mainActivity.getFragmentManager().findFragmentByTag("MainScreenFragment");
                    if (!msf.checkInformationViewVisisbility()) {
                        mPopOver.showPopup(beacon, beaconInfo);
                    }
                }
            }
            // The key is the same one the scan loop already stored, so this rewrites the same map
            // slot.
            mhmBeacons.put(beaconInfo.mBeaconKey, beaconInfo);
        }

        /**
         * Recomputes the height from the averaged RSSI; an entry without a view is left untouched.
         */
        private void moveBeaconToNewRow(BeaconInfo beaconInfo) {

            int margin = setProgress(beaconInfo.rssi);

            if (beaconInfo.vBeacon != null) {

                final View vBeacon = (View) beaconInfo.vBeacon;
                View selectedBeacon = (View) mSelectedBeacon;

                beaconInfo.mRow = margin;
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) beaconInfo.vBeacon
                        .getLayoutParams();
                RelativeLayout.LayoutParams params = (LayoutParams) beaconInfo.vBeacon
                        .getLayoutParams();
                // The view animates to absolute x = column and y = mHeight - row, the same point
                // its margins gave it when it was added.
                beaconInfo.vBeacon.animate().x(beaconInfo.mColumn)
                        .y(mHeight - beaconInfo.mRow);
                // The popup follows the selected beacon to its new position.
                if (beaconInfo.vBeacon == mSelectedBeacon) {
                    mSelectedBeacon = beaconInfo.vBeacon;
                    mainActivity = (CalrotecMainActivity) getContext();
                    MainScreenFragment msf = (MainScreenFragment) mainActivity.getFragmentManager().findFragmentByTag("MainScreenFragment");
                    if (!msf.checkInformationViewVisisbility()) {
                        mPopOver.showPopup(beaconInfo.mColumn, mHeight
                                - beaconInfo.mRow, beaconInfo.vBeacon, beaconInfo);
                    }

                }

                mainActivity = (CalrotecMainActivity) getContext();
                MainScreenFragment msf = (MainScreenFragment) mainActivity.getFragmentManager().findFragmentByTag("MainScreenFragment");

                // The fragment's info panel is refreshed only for the selected beacon.
                if (beaconInfo.vBeacon == mSelectedBeacon) {
                    msf.updateBeaconInformation(beaconInfo);
                }

                // When the proximity view is not showing, the flag is cleared so that a later
                // close pass can show it again.
                if (!msf.checkProximityViewVisisbility())
                    beaconInfo.mProximityState = false;

                // With proximity mode on, an |rssi| under 40 (for example -35) opens the layout
                // once for a beacon with a URL, and a larger value (for example -45) closes it.
                if (mainActivity.mProximityState) {
                    Log.e("beaconInfo.rssi", "" + Math.abs(beaconInfo.rssi));
                    if (Math.abs(beaconInfo.rssi) < 40.0) {

                        if (!beaconInfo.mProximityState) {
                            if (!beaconInfo.mUrl.isEmpty()) {
                                mainActivity.showProximityLayout(beaconInfo.mUrl);
                                beaconInfo.mProximityState = true;
                            }

                        }
                    } else if (beaconInfo.mProximityState) {
                        mainActivity.disableProximityLayout();
                        beaconInfo.mProximityState = false;
                    }
                }
            }

        }

        /**
         * Example on a 1080 px width: [0, 1080] gives 540; then [0, 540, 1080] has two 540 gaps,
         * and the first wins because the test is strict, giving 270; then [0, 270, 540, 1080]
         * gives 540 + 270 = 810.
         */
        public int getColumnPosition() {
            ArrayList<Integer> list = new ArrayList<>();
            Integer start = 0;

            Integer middle = mWidth / 2;
            int maxRow = list.size();
            Integer end = mWidth;
            if (mColumnList != null && mColumnList.size() > 0) {
                list.addAll(mColumnList);
            }

            list.add(start);
            list.add(end);
            Collections.sort(list);

            // place the new beacon in the middle of the widest free gap
            int largestSpan = 0;
            int END = 0;
            // A value listed twice forms a zero-width gap, which never wins.
            for (int i = 0; i < list.size(); i++) {
                if (i + 1 < list.size()) {
                    int span = Math.abs(list.get(i + 1) - list.get(i));
                    if (span > largestSpan) {
                        largestSpan = span;
                        END = list.get(i);
                    }
                }
            }
            int position = END + largestSpan / 2;
            // The chosen x is kept as taken until the timeout removal returns it.
            mColumnList.add(position);
            System.out.println("coloum list " + mColumnList.toString());
            return position;
        }

        /**
         * With 15 columns the search order is 7, 6, 8, 5, 9 and so on; it returns -1 when none of
         * the checked columns is free. Row must be between 0 and 6.
         */
        public int getFreeColumnIndex(int Row) {
            // start at the center column, then alternate left and right
            int col = MAX_COLS_PER_SECTOR / 2;
            int[] columnsOnRow = mFreeColumnsOnRow.get(Row);
            int freeColumnIndex = -1;
            int factor = -1;
            boolean columnFound = false;
            for (int i = 0; i < MAX_COLS_PER_SECTOR; i++) {
                if (columnsOnRow[col] == COLUMN_EMPTY) {
                    columnFound = true;
                    break;
                }
                col = MAX_COLS_PER_SECTOR / 2 + (1 + i / 2) * factor;
                factor = factor * -1;
                // When the right side runs past the last column, the same offset is used on the
                // left side instead.
                if (col >= MAX_COLS_PER_SECTOR) { // Roll back once we
                    // reach the end
                    col = MAX_COLS_PER_SECTOR / 2 + (1 + i / 2) * factor;
                }
                if (col < 0) {
                    break;
                }
            }

            if (columnFound) {
                freeColumnIndex = col;
            }
            return freeColumnIndex;
        }

        /**
         * Returns 19 minus the index of the first threshold above the distance. 0.5 m gives 19 and
         * 2.5 m first falls below 3 at index 4, giving 15. A distance of 80 or more, or NaN, gives
         * -1, and a negative distance gives 19.
         */
        private int getRowNumberByInstance(double distance) {
            /**
             * Maps the distance onto one of 20 rows, nearest distance gives
             * the highest row number
             */
            double rowThreshold[] = new double[20];

            // Assuming all values are in meters
            rowThreshold[0] = 1; // 0x00
            rowThreshold[1] = 1.33; // 0x01
            rowThreshold[2] = 1.66; // 0x02
            rowThreshold[3] = 2; // 0x03
            rowThreshold[4] = 3; // 0x04
            rowThreshold[5] = 5;
            rowThreshold[6] = 7; // 0x06
            rowThreshold[7] = 9;
            rowThreshold[8] = 11; // 0x08
            rowThreshold[9] = 13; // 0x09
            rowThreshold[10] = 15; // 0x0a
            rowThreshold[11] = 17; // 0x0b

            rowThreshold[12] = 20; // 0x0c
            rowThreshold[13] = 23; // 0x0d
            rowThreshold[14] = 26; // 0x0e
            rowThreshold[15] = 30; // 0x0f
            rowThreshold[16] = 35; // 0x10
            rowThreshold[17] = 40; // 0x11
            rowThreshold[18] = 45; // 0x12
            rowThreshold[19] = 80; // 0x13

            int row = 19;
            for (int i = 0; i < 20; i++) {
                if (Double.compare(distance, rowThreshold[i]) < 0) {
                    return row;
                } else {
                    row--;
                }
            }
            return -1;
        }

        /**
         * The "max/min" key only matches entries keyed by their ids; Eddystone entries are keyed
         * by address, so they are not found here.
         */
        public BeaconInfo getBeaconInfoFromVisibleBeacons(BeaconInfo beaconInfo) {
            return mhmBeacons.get(beaconInfo.max + "/" + beaconInfo.min);
        }

    }

    /**
     * isEquals compares entries only by max and min; the popup restore in addNewBeaconToRow also
     * compares their keys.
     */
    public class BeaconInfo {
        public View vBeacon;
        public eBeaconState beaconState;
        public long lastUpdateTimestamp;
        public double distance;
        public String mUuid;
        public String mNameSpaceId;
        public String mInstanceId;
        public String mUrl = "";
        /**
         * The position in mRssivalues where the next sample goes, cycling from 0 to 9.
         */
        public int mCount = 0;

        /**
         * The integer values of identifiers 1 and 2; they make the key for non-Eddystone entries.
         */
        public int max;
        public int min;
        public double rssi;
        /**
         * -1 until a view exists and 0 afterwards; it is not a pixel row.
         */
        public int radarRow;
        public int radarCol;
        public int newRadarRow;
        public int newRadarCol;

        /**
         * mRow is the pixel height above the bottom edge from setProgress; mColumn is the
         * left-edge x from getColumnPosition.
         */
        public int mRow;
        public int mColumn;

        public String mBeaconKey;
        // beacon info

        public long mTlmBatteryVoltage;
        public long mPduCount;
        public long mTlmUptime;
        public long mTlmTemparature;
        public String mBluetoothName;
        public int mManufacture = 0;
        public String mAddress;
        public int mType;
        public int mTxPower;

        /**
         * The argument only sets capacity, so the list starts empty, and get(9) fails until ten
         * samples exist.
         */
        public ArrayList<Double> mRssivalues = new ArrayList<>(SAMPLING_COUNT);

        /**
         * Set when this entry opened the proximity layout, so that only this entry closes it.
         */
        public Boolean mProximityState = false;

        public BeaconInfo() {
        }

        /**
         * Copies ids, readings, grid position and state, and shares the same view reference; the
         * new row and column start equal to the current ones.
         */
        public BeaconInfo getCopy() {
            BeaconInfo copy = new BeaconInfo();
            copy.max = max;
            copy.min = min;
            copy.distance = distance;
            copy.rssi = rssi;
            copy.vBeacon = vBeacon;
            copy.radarRow = radarRow;
            copy.radarCol = radarCol;
            copy.beaconState = beaconState;
            // Reset
            copy.newRadarRow = radarRow;
            copy.newRadarCol = radarCol;
            return copy;
        }

        public boolean isEquals(BeaconInfo beaconInfoNew) {
            return (this.max == beaconInfoNew.max) && (this.min == beaconInfoNew.min);
        }
    }

    /**
     * Each entry ends every UI pass as UNCHANGED; createOrUpdateBeaconInfo sets NEW or MOVED for
     * the next pass.
     */
    enum eBeaconState {
        BEACON_STATE_UNCHANGED, BEACON_STATE_NEW, BEACON_STATE_MOVED, BEACON_STATE_REMOVED
    }


    public void setPopupView(final CalrotecPopover popover) {

        // Every beacon click, scan update and dismissal uses this popover, so it must be set
        // before any of them.
        mPopOver = popover;


        // Tapping the popup opens the information view for the selected beacon. If nothing is
        // selected, the exception is caught and printed, and no views change.
        popover.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    BeaconInfo beaconInfo = (BeaconInfo) mSelectedBeacon.getTag();
                    mPopOver.hidePopup();
                    mainActivity = (CalrotecMainActivity) getContext();
                    MainScreenFragment msf = (MainScreenFragment) mainActivity.getFragmentManager().findFragmentByTag("MainScreenFragment");
                    mainActivity.mImageView.setVisibility(View.INVISIBLE);
                    mainActivity.mConfigureImageView.setVisibility(View.INVISIBLE);
                    msf.enableInformationView();
                    msf.updateBeaconInformation(beaconInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Clears the selection when the popover closes, so the next tap on a beacon opens it again.
     */
    public void onPopOverDismiss() {
        mCurrentPopOverView = null;
        mSelectedBeacon = null;
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff keeps a negative byte such as -1 as
     * "ff". {0x0A, (byte) 0xFF} gives "0aff", and an empty array gives "".
     */
    public String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }


    /**
     * Returns the pixel height above the bottom edge for an RSSI, adding half the height of the
     * eddystone drawable. It holds the same lock as the scan code.
     */
    public synchronized int setProgress(double mRSSI) {
        int margin = 0;
        final double RSSI = Math.abs(mRSSI);
        final Bitmap bmp = BitmapFactory.decodeResource(getContext()
                .getResources(), R.drawable.eddystone, null);
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // An |RSSI| of exactly 10 goes to the first band, at the inner circle. 50 and 75
        // go to the lower band because the upper bounds use <=.
        if (RSSI < mSafeMin) {

            // Only mInnerRadius is cast before the divide: with radius 270, the step is 270/10 =
            // 27, so |RSSI| 5 gives 135.
            margin = (int) mInnerRadius / mSafeMin * (int) Math.abs(RSSI);

        } else if (((RSSI >= mSafeMin) && (RSSI <= mSafeMax))) {

            // Integer division truncates the pixels per unit: with rings at 270 and 786.7 the step
            // is 516/40 = 12, so |RSSI| 30 gives 12 × 20 + 270 = 510.
            margin = (int) (mFirstCircleRadius - mInnerRadius) / (mSafeMax - mSafeMin) * (int) Math.abs(mSafeMin - RSSI) + (int) mInnerRadius;
        } else if (((RSSI > mMidMin) && (RSSI <= mMidMax))) {

            margin = (int) (mSecondCircleRadius - mFirstCircleRadius) / (mMidMax - mMidMin) * (int) Math.abs(mMidMin - RSSI) + (int) mFirstCircleRadius;
        } else if (((RSSI > mDangerMin) && (RSSI <= mDangerMax))) {

            margin = (int) (mThirdCircleRadius - mSecondCircleRadius) / (mDangerMax - mDangerMin) * (int) Math.abs(mDangerMin - RSSI) + (int) mSecondCircleRadius;
        } else if (RSSI > mDangerMax) {

            // Any |RSSI| above mDangerMax is pinned to the outer ring.
            margin = (int) mThirdCircleRadius;

        }

        return margin + (height / 2);
    }
}

/*
 * Builds the main screen's views, hands the radar its popover and wires the two mode toggles. It
 * also offers show and hide calls for the information and proximity views. The proximity mode
 * lives in the activity's mProximityState field; this fragment writes it from the toggles and
 * mirrors it on their selected state, so it must be attached to a CalrotecMainActivity.
 * updateBeaconInformation turns one radar BeaconInfo into multi-line text whose fields depend on
 * the beacon type.
 */
package com.calrotec.beacon.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calrotec.beacon.R;
import com.calrotec.beacon.activities.CalrotecMainActivity;
import com.calrotec.beacon.customcontrols.CalrotecPopover;
import com.calrotec.beacon.customcontrols.RadarLayout;

/**
 * The beacon radar with its popover, and over it the information view of the selected beacon and
 * the proximity view that opens the url of a beacon close by. The distance and proximity toggles
 * switch the activity's proximity mode.
 */
public class MainScreenFragment extends Fragment implements View.OnClickListener {

    private RadarLayout mRadarLayout;
    private CalrotecPopover mPopover;
    private View mInformationView;
    private TextView mInformationTextView;
    private View mProximityView;
    private TextView mProximityUrlTextView;
    private WebView mProximityWebView;
    private TextView mDistanceImage;
    private TextView mProximityImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_screen, container, false);
        mRadarLayout = (RadarLayout) view.findViewById(R.id.radar);
        mPopover = (CalrotecPopover) view.findViewById(R.id.popover);
        // The radar uses the popover for every tap and scan, so it is handed over first.
        mRadarLayout.setPopupView(mPopover);
        mInformationView = view.findViewById(R.id.information_view);
        mInformationTextView = (TextView) view.findViewById(R.id.information_text);
        mProximityView = view.findViewById(R.id.proximity_view);
        mProximityUrlTextView = (TextView) view.findViewById(R.id.proximity_url);
        mProximityWebView = (WebView) view.findViewById(R.id.proximity_webview);
        // Setting a plain WebViewClient keeps loaded pages, and links followed in them, inside
        // this WebView.
        mProximityWebView.setWebViewClient(new WebViewClient());
        mDistanceImage = (TextView) view.findViewById(R.id.distance_image);
        mProximityImage = (TextView) view.findViewById(R.id.proximity_image);
        mDistanceImage.setOnClickListener(this);
        mProximityImage.setOnClickListener(this);
        // Called here so the toggles show the activity's mode as soon as the view is recreated.
        updateProximityState();
        return view;
    }

    @Override
    public void onClick(View view) {
        CalrotecMainActivity activity = (CalrotecMainActivity) getActivity();
        if (view.getId() == R.id.proximity_image) {
            activity.mProximityState = true;
        } else {
            // Any click other than the proximity toggle counts as the distance toggle. Switching
            // to distance also asks the activity to close an open proximity layout.
            activity.mProximityState = false;
            if (checkProximityViewVisisbility()) {
                activity.disableProximityLayout();
            }
        }
        updateProximityState();
    }

    public boolean checkInformationViewVisisbility() {
        return mInformationView.getVisibility() == View.VISIBLE;
    }

    public boolean checkProximityViewVisisbility() {
        return mProximityView.getVisibility() == View.VISIBLE;
    }

    public void enableInformationView() {
        mInformationView.setVisibility(View.VISIBLE);
    }

    public void disableInformationView() {
        mInformationView.setVisibility(View.GONE);
    }

    public void updateBeaconInformation(RadarLayout.BeaconInfo info) {
        StringBuilder text = new StringBuilder();
        // Type 0 shows as iBeacon, 2 as AltBeacon and any other value as Eddystone. max is
        // labelled Major or Id1 and min is labelled Minor or Id2.
        if (info.mType == 0) {
            text.append("Type : iBeacon\nUUID : ").append(info.mUuid)
                    .append("\nMajor : ").append(info.max).append("\nMinor : ").append(info.min);
        } else if (info.mType == 2) {
            text.append("Type : AltBeacon\nUUID : ").append(info.mUuid)
                    .append("\nId1 : ").append(info.max).append("\nId2 : ").append(info.min);
        } else {
            text.append("Type : Eddystone");
            // The namespace and instance lines appear only when a namespace id is set.
            if (info.mNameSpaceId != null) {
                text.append("\nNamespaceId : ").append(info.mNameSpaceId)
                        .append("\nInstanceId : ").append(info.mInstanceId);
            }
        }
        if (info.mUrl != null && !info.mUrl.isEmpty()) {
            text.append("\nURL : ").append(info.mUrl);
        }
        // The (short) cast keeps the sign: 0x1880 gives 6272 / 256 = 24.5 °C and 0xFF80 gives -128
        // / 256 = -0.5 °C. An uptime of 36000 shows as 3600.0 s.
        if (info.mType == 1 && info.mPduCount > 0) {
            // TLM, only from a beacon that sent it (it counts its frames): temperature in 8.8
            // fixed point, uptime in tenths of a second
            text.append("\nBattery : ").append(info.mTlmBatteryVoltage).append(" mV")
                    .append("\nTemperature : ").append(((short) info.mTlmTemparature) / 256.0).append(" °C")
                    .append("\nPDU count : ").append(info.mPduCount)
                    .append("\nUptime : ").append(info.mTlmUptime / 10.0).append(" s");
        }
        // String.format rounds the distance to two places in the default locale, so 1.234 shows as
        // "1.23", or as "1,23" in a locale with a decimal comma.
        text.append("\nRSSI : ").append(info.rssi)
                .append(String.format("\nDistance : %.2f m", info.distance))
                .append("\nTx power : ").append(info.mTxPower);
        if (info.mBluetoothName != null) {
            text.append("\nName : ").append(info.mBluetoothName);
        }
        // The manufacturer code is padded to four upper-case hex digits: 255 shows as 0x00FF.
        text.append("\nAddress : ").append(info.mAddress)
                .append(String.format("\nManufacturer : 0x%04X", info.mManufacture));
        mInformationTextView.setText(text);
    }

    public void showProximityView(String mBeaconName) {
        mProximityView.setVisibility(View.VISIBLE);
        mProximityUrlTextView.setText(mBeaconName);
        // The text passed as mBeaconName is both displayed and loaded as the page URL.
        mProximityWebView.loadUrl(mBeaconName);
    }

    public void disableProximityView() {
        mProximityView.setVisibility(View.GONE);
    }

    public void setDistanceImageSelected() {
        // Only the toggles change; the activity's proximity mode stays as it is.
        mDistanceImage.setSelected(true);
        mProximityImage.setSelected(false);
    }

    /**
     * Shows the activity's proximity mode on the two toggles.
     */
    public void updateProximityState() {
        // Must run while attached to a CalrotecMainActivity, because the activity is cast and its
        // field read directly.
        boolean proximity = ((CalrotecMainActivity) getActivity()).mProximityState;
        mDistanceImage.setSelected(!proximity);
        mProximityImage.setSelected(proximity);
    }
}

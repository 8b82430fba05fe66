/*
 * Shows a list of stored beacon records as cards and forwards card taps and confirmed deletions to
 * the hosting Activity. The constructor casts the Activity to CardClickListener, so an Activity
 * that lacks that interface cannot build the adapter. onBindViewHolder fills each row from the
 * model at its position and attaches click handlers that work out the row position again when
 * tapped. The delete path goes through askConfirmation, which hands the model to onDeleteClicked
 * only after the user confirms. The list passed in is kept by reference, so add also changes the
 * caller's list.
 */
package com.calrotec.beacon.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.beacon.R;
import com.calrotec.beacon.datasource.BeaconInformationModel;

import java.util.HashMap;
import java.util.List;

public class RecyclerViewBeaconListAdapter extends RecyclerView.Adapter<RecyclerViewBeaconListAdapter.BeaconViewHolder> {

    /**
     * Backing list, shared with the caller rather than copied; add and update act on this
     * reference.
     */
    private List<BeaconInformationModel> mBeaconList;

    private Activity mContext;

    /**
     * Set only by the constructor's cast of the Activity; receives item taps and confirmed
     * deletions.
     */
    public CardClickListener mCardClickListener;

    private HashMap<String,Integer> mHashMap;


    /**
     * Holds the row's views, looked up once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class BeaconViewHolder extends RecyclerView.ViewHolder {
        protected TextView mUuid, mMinor, mMajor, mUrl, mBeaconName;
        protected CardView cardView;
        protected ImageButton mDeleteButton;

        public BeaconViewHolder(View v) {
            super(v);
            mBeaconName = (TextView) v.findViewById(R.id.beacon_name);
            mUuid = (TextView) v.findViewById(R.id.uid);
            mMajor = (TextView) v.findViewById(R.id.major);
            mMinor = (TextView) v.findViewById(R.id.minor);
            cardView = (CardView) v.findViewById(R.id.card_view);
            mDeleteButton = (ImageButton) v.findViewById(R.id.delete);
            mUrl = (TextView) v.findViewById(R.id.url);
        }

    }

    /**
     * The ClassCastException is caught and rethrown with a message naming the required callback,
     * so a wrong host fails at construction instead of on the first tap.
     */
    public RecyclerViewBeaconListAdapter(List<BeaconInformationModel> contactList, Activity context) {
        this.mBeaconList = contactList;
        this.mContext = context;
        try {
            mCardClickListener = (CardClickListener) mContext;
        } catch (ClassCastException E) {
            throw new ClassCastException("Activity must implement AdapterCallback.");
        }
    }

    @Override
    public int getItemCount() {
        return mBeaconList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Inserts at the given index and animates just that row; the position must be within 0..size,
     * or List.add throws.
     */
    public void add(BeaconInformationModel item, int position) {
        mBeaconList.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Swaps in a new list without any notify call, so visible rows change only after the caller
     * notifies the adapter.
     */
    public void update(List<BeaconInformationModel> item) {
        mBeaconList = item;
    }

    @Override
    public void onBindViewHolder(final BeaconViewHolder personViewHolder, final int i) {
        final BeaconInformationModel customBeaconInformationModel = mBeaconList.get(i);
        // A type of 0 gets the iBeacon icon; any other value gets the AltBeacon icon.
        if(customBeaconInformationModel.mType == 0){
            personViewHolder.mBeaconName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ibeacon_icon, 0, 0, 0);
        }else {
            personViewHolder.mBeaconName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.altbeacon_icon, 0, 0, 0);
        }

        personViewHolder.mBeaconName.setText(customBeaconInformationModel.mName);
        // Each detail line is built as HTML so the localized label shows bold before the value; a
        // null field shows as the text "null".
        String uuid = "<b>" + mContext.getResources().getString(R.string.beaconedit_uuid) + "  : </b> " + customBeaconInformationModel.mUuid;
        personViewHolder.mUuid.setText(Html.fromHtml(uuid));
        String major = "<b>" + mContext.getResources().getString(R.string.beaconedit_major) + "  : </b> " + customBeaconInformationModel.mMajor;
        personViewHolder.mMajor.setText(Html.fromHtml(major));
        String minor = "<b>" + mContext.getResources().getString(R.string.beaconedit_minor) + "  : </b> " + customBeaconInformationModel.mMinor;
        personViewHolder.mMinor.setText(Html.fromHtml(minor));
        String url = "<b>" + mContext.getResources().getString(R.string.beacon_url) + "  : </b> " + customBeaconInformationModel.mUrl;
        personViewHolder.mUrl.setText(Html.fromHtml(url));
        // Default beacons hide the delete button, and INVISIBLE keeps its space so rows line up.
        // The else branch is needed because a recycled row may come back with the button hidden.
        if(customBeaconInformationModel.mDefault){
            personViewHolder.mDeleteButton.setVisibility(View.INVISIBLE);
        }else{
            personViewHolder.mDeleteButton.setVisibility(View.VISIBLE);
        }

        personViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when tapped, not taken from the bound index, so it follows
                // later inserts; NO_POSITION means the row is being removed or is not laid out,
                // and the tap is ignored.
                int position = personViewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mCardClickListener.onItemClicked(mBeaconList.get(position));
                }
            }
        });

        personViewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = personViewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    askConfirmation(position);
                }
            }
        });

    }

    /**
     * The model is captured when the dialog opens, so YES deletes that exact beacon even if the
     * list shifts while the dialog is shown. The adapter removes nothing itself; the listener
     * decides what deletion does.
     */
    private void askConfirmation(final int position) {
        final BeaconInformationModel model = mBeaconList.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Delete beacon");
        builder.setMessage("Are you sure?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mCardClickListener.onDeleteClicked(model);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public RecyclerViewBeaconListAdapter.BeaconViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.beacon_list_row, viewGroup, false);

        return new BeaconViewHolder(itemView);
    }

    public interface CardClickListener {
        public void onItemClicked(BeaconInformationModel model);
        public void onDeleteClicked(BeaconInformationModel model);
    }

}

/*
 * Binds OTAU file models to list rows, showing each file's name, firmware version and upgrade-type
 * label, with the label colored by its type. On every bind the adapter reads the model at the
 * given position from the list it holds. The owner must call notifyDataSetChanged after changing
 * that list.
 */
package com.microchip.profilescreens.OTAU;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.bleanalyser.R;

import java.util.ArrayList;
import java.util.List;

public class OTAUFileListRecyclerAdapter extends RecyclerView.Adapter<OTAUFileListRecyclerAdapter.OTAUFileViewHolder> {

    private List<OTAUFileListModel> fileList;
    private Context mContext;

    /**
     * Keeps the caller's list itself, not a copy, so entries the owner adds show up once it
     * notifies the adapter.
     */
    public OTAUFileListRecyclerAdapter(Context context, List<OTAUFileListModel> fileList) {
        this.fileList = fileList;
        mContext = context;
    }

    @Override
    public OTAUFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_otau_file, parent, false);
        return new OTAUFileViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(OTAUFileViewHolder holder, int position) {
        OTAUFileListModel model = fileList.get(position);
        holder.fileName.setText(model.getFileName());
        holder.firmwareVersion.setText(model.getmFileFirmwareVersion());
        holder.upgradeType.setText(model.getmFileUpgradetype());
        // The literal is on the left, so a null type falls through to the blue default instead of
        // throwing. Matching ignores case: "Force Upgrade" is gray, "Force Downgrade" is red, and
        // "Upgrade" or anything else is blue.
        if("force upgrade".equalsIgnoreCase(model.getmFileUpgradetype())) {
            holder.upgradeType.setTextColor(mContext.getResources().getColor(R.color.gray));
        }
        else if("force downgrade".equalsIgnoreCase(model.getmFileUpgradetype())) {
            holder.upgradeType.setTextColor(mContext.getResources().getColor(com.microchip.R.color.red));
        }
        else {
            holder.upgradeType.setTextColor(mContext.getResources().getColor(com.calrotec.beacon.R.color.colorTextBlue));
        }

    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    /**
     * Swaps the backing list without notifying the RecyclerView; the caller still has to call
     * notifyDataSetChanged.
     */
    public void addFiles(ArrayList<OTAUFileListModel> fileList) {
        this.fileList = fileList;
    }

    /**
     * Caches the three TextViews of a row so binding does no view lookups.
     */
    public class OTAUFileViewHolder extends RecyclerView.ViewHolder {
        public TextView fileName, firmwareVersion, upgradeType;


        public OTAUFileViewHolder(View view) {
            super(view);
            fileName = (TextView) view.findViewById(R.id.file_name);
            firmwareVersion = (TextView) view.findViewById(R.id.file_firm_version);
            upgradeType = (TextView) view.findViewById(R.id.file_upgrade_type);
        }
    }
}

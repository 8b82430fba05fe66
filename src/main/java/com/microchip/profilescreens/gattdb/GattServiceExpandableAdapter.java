/*
 * Backs an ExpandableListView with one group per GATT service and one row per characteristic,
 * built from three parallel lists passed in by the caller. Each group starts with a non-selectable
 * column header row, so child positions are offset by one. getChildView asks getChild for the
 * characteristic's display map, and that call also refreshes the shared properties list of flag
 * values, which getChildView then turns into text. When a group is expanded, the adapter collapses
 * the one opened before it and scrolls to the new group.
 */
package com.microchip.profilescreens.gattdb;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GattServiceExpandableAdapter extends BaseExpandableListAdapter {

	//Variable Declarations
	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	private final String LIST_PROPERTIES = "PROPERTIES";
	private Context mContext;
	/**
	 * Filled by getChild with the read, write, notify and indicate flags of the characteristic it
	 * just fetched, inserted at indexes 0 to 3, so getChildView reads those indexes right after
	 * calling getChild.
	 */
	List<Boolean> properties = new ArrayList<Boolean>();
	private ArrayList<HashMap<String, String>> mListDataHeader;
	/**
	 * mListDataChild and mListPropChild are indexed the same way, group first and then
	 * characteristic, so position i in one describes the same characteristic as position i in the
	 * other.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> mListDataChild;
	private ArrayList<ArrayList<HashMap<String, BluetoothGattCharacteristic>>> mListPropChild;
	/**
	 * -1 means no group has been expanded yet.
	 */
	private int previousGroup = -1;

	public GattServiceExpandableAdapter(Context context
			, ArrayList<HashMap<String, String>> listDataHeader,
			ArrayList<ArrayList<HashMap<String, String>>> listDataChild,
			ArrayList<ArrayList<HashMap<String, BluetoothGattCharacteristic>>> listPropChild) {
		mContext = context;
		mListDataHeader = listDataHeader;
		mListDataChild = listDataChild;
		mListPropChild = listPropChild;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Takes the characteristic stored under the PROPERTIES key at the same position and
		// inserts its four flags at the front of properties. The String map returned for display
		// comes from mListDataChild.
		HashMap<String, BluetoothGattCharacteristic> mCharaBle =
				mListPropChild.get(groupPosition).get(childPosititon);
		BluetoothGattCharacteristic mCharacteristic = mCharaBle.get(LIST_PROPERTIES);

		properties.add(0, BLEConnection.isCharacteristicReadable(mCharacteristic));
		properties.add(1, BLEConnection.isCharacteristicWriteable(mCharacteristic));
		properties.add(2, BLEConnection.isCharacteristicNotifiable(mCharacteristic));
		properties.add(3, BLEConnection.isCharacteristicIndicatable(mCharacteristic));
		return
				this.mListDataChild.get(groupPosition).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition
			, boolean isLastChild, View convertView, ViewGroup parent) {

		View mView = convertView;
		LayoutInflater mLayoutInflater =
				(LayoutInflater) this.mContext.getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);

		// Row 0 of every group is a column header, and characteristic rows are shifted down by
		// one, so row 1 shows characteristic 0. convertView is not reused: each call inflates the
		// layout that matches the row kind.
		if (childPosition == 0) {
			mView = mLayoutInflater.inflate
					(R.layout.gatt_chara_exp_child_list_item_header, null);

		} else {
			// Calling getChild here also refreshes the flags in properties that the code below
			// reads.
			HashMap<String, String> child = (HashMap<String, String>)
					this.getChild(groupPosition
							, childPosition - 1);
			mView = mLayoutInflater.inflate
					(R.layout.gatt_chara_exp_child_list_item, null);

			TextView name = (TextView) mView.findViewById
					(R.id.characteristic_name);
			TextView uuid = (TextView) mView.findViewById
					(R.id.characteristic_uuid);
			TextView properties = (TextView) mView.findViewById
					(R.id.characteristic_properties);

			name.setText(child.get(LIST_NAME));
			uuid.setText(child.get(LIST_UUID).toUpperCase());

			// Read, write and notify together give " READ, WRITE, NOTIFY". Notify plus indicate
			// give " NOTIFY& INDICATE". Indicate without notify is prefixed by a single space
			// only, so read plus indicate give " READ INDICATE".
			properties.setText("");
			boolean mPropertiesAppend = false;
			//Build the properties text from the characteristic's flags
			if (this.properties.get(0)) {
				mPropertiesAppend = true;
				properties.append(" Read".toUpperCase());
			}
			if (this.properties.get(1)) {
				if (mPropertiesAppend) {
					properties.append(", Write".toUpperCase());
				} else {
					properties.append(" Write".toUpperCase());
					mPropertiesAppend = true;
				}
			}
			if (this.properties.get(2)) {
				if (mPropertiesAppend) {
					properties.append(", Notify".toUpperCase());
				} else {
					properties.append(" Notify".toUpperCase());
				}
			}
			if (this.properties.get(3)) {
				if (this.properties.get(2)) {
					properties.append("& Indicate".toUpperCase());
				} else {
					properties.append(" Indicate".toUpperCase());
				}

			}
		}
		return mView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// One extra row for the header, so a service with 3 characteristics reports 4 children.
		return this.mListDataChild.get(groupPosition).size() + 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.mListDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.mListDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded
			, View convertView, ViewGroup parent) {
		// Group maps use the same NAME and UUID keys as the characteristic maps, and a missing
		// UUID entry would throw on toUpperCase.
		HashMap<String, String> headerTitle = (HashMap<String, String>) getGroup
				(groupPosition);
		View mView = convertView;
		if (mView == null) {
			LayoutInflater mLayoutInflater =
					(LayoutInflater) this.mContext.getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);
			mView = mLayoutInflater.inflate(R.layout.gatt_service_exp_list_item, null);
		}
		TextView lblListHeaderName = mView.findViewById
				(R.id.service_name);
		TextView lblListHeaderUuid = mView.findViewById
				(R.id.service_uuid);
		TextView lblService = mView.findViewById(R.id.service_uuid_text);
		ImageView imageGroupIndicator = mView.findViewById(R.id.group_indicator);

		lblListHeaderName.setText(headerTitle.get(LIST_NAME));
		lblListHeaderUuid.setText(headerTitle.get(LIST_UUID).toUpperCase());
		//Set the indicator and text colours by expansion state
		if (isExpanded) {

			imageGroupIndicator.setImageResource(R.drawable.ic_expand_less_black_36dp);

			lblListHeaderName.setTextColor(Color.BLACK);
			lblListHeaderUuid.setTextColor(Color.BLACK);
			lblService.setTextColor(Color.BLACK);
		} else {

			imageGroupIndicator.setImageResource(R.drawable.ic_expand_more_black_36dp);
			lblListHeaderName.setTextColor(Color.GRAY);
			lblListHeaderUuid.setTextColor(Color.GRAY);
			lblService.setTextColor(Color.GRAY);

		}

		return mView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Only the header row at position 0 can't be selected.
		return childPosition != 0;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// mContext must be a GattDbService, otherwise this cast throws.
		ExpandableListView expandableListView = ((GattDbService) mContext).
				findViewById(R.id.gatt_services_list);
		//Collapse the previously expanded group
		if (previousGroup != groupPosition && previousGroup != -1)
			expandableListView.collapseGroup(previousGroup);
		// Only one group stays open at a time, because the stored position is what the next
		// expansion collapses.
		previousGroup = groupPosition;
		expandableListView.smoothScrollToPosition(groupPosition);

	}

}

/*
 * Flattens a sectioned data source into the single position range a ListView expects. Each section
 * contributes an optional header row followed by its data rows. getCount queries the ListDataModel
 * and caches per-section header flags and row counts. getView maps a flat position back to a
 * section and row using those caches, so getCount must have run since the data model last changed
 * before getView is called.
 */
package com.calrotec.beacon.customcontrols;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CalrotecListViewAdapter extends BaseAdapter {

    /*
     * Interface which should be implemented by the list's data source.
     */
    public interface ListDataModel {
        int getNumberOfSections();

        int RowsForSection(int section);

        View viewForSectionHeader(int section, View convertView);

        boolean isSectionHavingHeaderView(int section);

        View viewAtSectionRow(int section, int row, View convertView);

    }

    /**
     * Set through setListDataModel; while it is null the list reports no rows and getView returns
     * null.
     */
    private ListDataModel listDataModel;

    /*
     * Number of rows available in each section
     */
    private int[] sectionRows;
    /*
     * Flags to check views are available for sections
     */
    private boolean[] isViewAvailableForSection;

    /*
     * Method used to return the total number of rows in this list
     */
    @Override
    public int getCount() {
        if (listDataModel != null) {
            int sections = listDataModel.getNumberOfSections();
            if (sections == 0)
                return 0;
            else {
                // Both caches are rebuilt on every call, so getView sees the data model as it
                // stood at the latest count.
                isViewAvailableForSection = new boolean[sections];
                int unavailableViewCount = 0;
                for (int index = 0; index < sections; index++) {
                    if (!isViewAvailableForSection[index])
                        isViewAvailableForSection[index] = listDataModel.isSectionHavingHeaderView(index);
                    if (!isViewAvailableForSection[index])
                        unavailableViewCount++;
                }
                sectionRows = new int[sections];
                // Sections minus those without headers gives the header count; e.g. two sections,
                // both with headers, holding 2 and 3 rows give 2 + 5 = 7.
                int totalCount = sections - unavailableViewCount;
                for (int index = 0; index < sectionRows.length; index++) {
                    sectionRows[index] = listDataModel.RowsForSection(index);
                    totalCount += sectionRows[index];
                }
                return totalCount;
            }
        }
        return 0;
    }

    /*
     * Returns the view after splitting the data accordingly
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (listDataModel == null)
            return null;
        boolean matchFound = false;
        int section = 0;
        // temp tracks the flat position of the first data row of the current section, starting
        // past section 0's header if that section has one.
        int temp = isViewAvailableForSection[0] ? 1 : 0;
        for (int index = 0; index < sectionRows.length; index++) {
            // For the 7-row example, position 3 passes section 0 (1 + 2 <= 3), and temp becomes 3,
            // equal to the position, so it is section 1's header. Position 4 instead adds that
            // header, giving temp 4, stops at section 1 and yields row 0.
            if (temp + sectionRows[index] <= position) {
                section++;
                temp += sectionRows[index];
                if (temp == position) {
                    matchFound = true;
                    break;
                }
                if (isViewAvailableForSection[section])
                    temp += 1;
            } else {
                break;
            }
        }
        int row = position - temp;
        // Position 0 is checked on its own because the loop only flags the headers of later
        // sections.
        if (isViewAvailableForSection[section] && (position == 0 || matchFound == true)) {
            return listDataModel.viewForSectionHeader(section, convertView);

        } else {
            return listDataModel.viewAtSectionRow(section, row, convertView);
        }
    }

    public void setListDataModel(ListDataModel listDataModel) {
        this.listDataModel = listDataModel;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The flat position serves as the item ID, so an ID refers to whatever sits at that
        // position after the next count.
        return position;
    }
}

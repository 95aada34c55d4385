/*
 * Stand-in for SegmentedControl (segmented_control.widget.custom.android.com.segmentedcontrol), written from the
 * app's calls, because no registry serves it.
 */
package segmented_control.widget.custom.android.com.segmentedcontrol.listeners;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

/**
 * Told when a segment is selected (isSelected true; isReselected when it already was) and when the segment selected
 * before loses the selection (isSelected false).
 */
public interface OnSegmentSelectedListener {
    void onSegmentSelected(SegmentViewHolder segmentViewHolder, boolean isSelected, boolean isReselected);
}

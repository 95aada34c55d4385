/*
 * Stand-in for SegmentedControl (segmented_control.widget.custom.android.com.segmentedcontrol), written from the
 * app's calls, because no registry serves it.
 */
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.widget.TextView;

/** One segment: its position among the segments and its view. */
public class SegmentViewHolder {
    private final int sectionPosition;
    private final TextView view;
    private boolean selected;

    public SegmentViewHolder(int sectionPosition, TextView view) {
        this.sectionPosition = sectionPosition;
        this.view = view;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }

    public TextView getSegmentView() {
        return view;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

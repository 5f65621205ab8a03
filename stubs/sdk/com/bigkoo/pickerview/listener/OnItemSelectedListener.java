/* Stand-in for the parts of PickerView that the tree lacks (not served by any registry): plain views that hold and report the chosen values. */
package com.bigkoo.pickerview.listener;

/** Told the index a wheel moved to. */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}

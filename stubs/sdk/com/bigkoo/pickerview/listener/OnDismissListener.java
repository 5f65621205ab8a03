/* Stand-in for the parts of PickerView that the tree lacks (not served by any registry): plain views that hold and report the chosen values. */
package com.bigkoo.pickerview.listener;

/** Told when a picker has been dismissed. */
public interface OnDismissListener {
    void onDismiss(Object picker);
}

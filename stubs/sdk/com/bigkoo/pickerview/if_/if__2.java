/* Stand-in for the parts of PickerView that the tree lacks (not served by any registry): plain views that hold and report the chosen values. */
package com.bigkoo.pickerview.if_;

/** Told the index a wheel moved to. */
public interface if__2 {
    void do__5(int index);
}

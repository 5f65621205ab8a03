/* Stand-in for the parts of PickerView that the tree lacks (not served by any registry): plain views that hold and report the chosen values. */
package com.bigkoo.pickerview.adapter;

/** The numeric wheel adapter: the whole numbers from min to max. */
public class NumericWheelAdapter {
    private final int min;
    private final int max;

    public NumericWheelAdapter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getItemsCount() {
        return max - min + 1;
    }

    public Object getItem(int index) {
        return index >= 0 && index < getItemsCount() ? min + index : 0;
    }
}

/* Stand-in for the parts of PickerView that the tree lacks (not served by any registry): plain views that hold and report the chosen values. */
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

/** Shows its current item; a tap on the upper half steps back, on the lower half forward. */
public class WheelView extends TextView {
    private NumericWheelAdapter adapter;
    private String label = "";
    private int currentItem;
    private OnItemSelectedListener listener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
    }

    public void setLabel(String label) {
        this.label = label;
        show();
    }

    public void setCurrentItem(int currentItem) {
        // Indexes are clamped to the adapter's range, so the wheel never wraps, where PickerView's
        // wheel can be set cyclic.
        this.currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
        show();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setCurrentItem(currentItem + (event.getY() < getHeight() / 2f ? -1 : 1));
            if (listener != null) {
                listener.onItemSelected(currentItem);
            }
        }
        return true;
    }

    private void show() {
        setText(adapter == null ? label : adapter.getItem(currentItem) + label);
    }
}

/* Stand-in for the parts of PickerView that the tree lacks (not served by any registry): plain views that hold and report the chosen values. */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bigkoo.pickerview.picker.BasePickerView;
import com.bigkoo.pickerview.picker.WheelTime;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/** A date and time picker over the tree's WheelTime; its submit button reports the chosen time. */
public class TimePickerView extends BasePickerView {
    /** The picker type: which columns of the time picker are shown. */
    public enum Type {
        ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final View rootView;
    private final WheelTime wheelTime;
    private OnTimeSelectListener timeSelectListener;

    public TimePickerView(Context context, Type type) {
        super(context);
        rootView = (View) contentContainer.getParent();
        View timePicker = LayoutInflater.from(context).inflate(R.layout.pickerview_time, contentContainer);
        wheelTime = new WheelTime(timePicker, type);
        Calendar calendar = Calendar.getInstance();
        wheelTime.setPicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeSelectListener != null) {
                    try {
                        timeSelectListener.onTimeSelect(WheelTime.dateFormat.parse(wheelTime.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                dismiss();
            }
        });
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }
}

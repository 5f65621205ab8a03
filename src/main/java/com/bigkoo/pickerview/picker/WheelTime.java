/*
 * Drives five wheels (year, month, day, hour and minute) inside a given view to pick a date and
 * time. setPicker must run before getTime, because it looks up the wheels and installs their
 * adapters. It also registers year and month listeners that rebuild the day wheel for 31-, 30- or
 * 28/29-day months and clamp the selected day to fit. The picker type then hides unused wheels and
 * sets one shared text size. getTime reads the positions back, adding startYear to the year index
 * and 1 to the month and day indexes.
 */
package com.bigkoo.pickerview.picker;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.R;
import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.bigkoo.pickerview.lib.WheelView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class WheelTime {
	
	public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private View view;
    private WheelView wv_year;
    private WheelView wv_month;
    private WheelView wv_day;
    private WheelView wv_hours;
    private WheelView wv_mins;
    /**
     * The year wheel covers startYear..endYear inclusive, and its item index is the year minus
     * startYear; for example, 2024 is index 34.
     */
    private int startYear = 1990;
    private int endYear = 2100;
    private TimePickerView.Type type;

    public WheelTime(View view, TimePickerView.Type type) {
        super();
        this.view = view;
        this.type = type;
        setView(view);
    }

    /**
     * month is zero-based (0 is January), day is one-based, and h and m are literal hours and
     * minutes. Example: setPicker(2024, 1, 29, 8, 5) selects year index 34, February, day index 28
     * and 08:05.
     */
    public void setPicker(int year, final int month, int day, int h, int m) {

        // 添加大小月月份并将其转换为list,方便之后的判断
        String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
        // Months are compared as strings of their one-based number, so the zero-based month has 1
        // added before each lookup.
        String[] months_little = {"4", "6", "9", "11"};

        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        Context context = view.getContext();
        // 年
        wv_year = (WheelView) view.findViewById(R.id.year);
        wv_year.setAdapter(new NumericWheelAdapter(startYear, endYear));// 设置"年"的显示数据
        wv_year.setLabel(context.getString(R.string.pickerview_year));// 添加文字
        wv_year.setCurrentItem(year - startYear);// 初始化时显示的数据

        // 月
        wv_month = (WheelView) view.findViewById(R.id.month);
        wv_month.setAdapter(new NumericWheelAdapter(1, 12));
        wv_month.setLabel(context.getString(R.string.pickerview_month));
        // The month index equals the zero-based month argument because the adapter starts at 1.
        wv_month.setCurrentItem(month);

        // 日
        wv_day = (WheelView) view.findViewById(R.id.day);
        // 判断大小月及是否闰年,用来确定"日"的数据
        if (list_big.contains(String.valueOf(month + 1))) {
            wv_day.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (list_little.contains(String.valueOf(month + 1))) {
            wv_day.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            // 闰年
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
                wv_day.setAdapter(new NumericWheelAdapter(1, 29));
            else
                wv_day.setAdapter(new NumericWheelAdapter(1, 28));
        }
        wv_day.setLabel(context.getString(R.string.pickerview_day));
        // The day wheel index is the day minus one; for example, day 31 becomes index 30.
        wv_day.setCurrentItem(day - 1);

        // 时
        wv_hours = (WheelView) view.findViewById(R.id.hour);
        wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
        wv_hours.setLabel(context.getString(R.string.pickerview_hours));
        // Hours 0..23 and minutes 0..59 start at zero, so h and m are used directly as indexes.
        wv_hours.setCurrentItem(h);

        // 分
        wv_mins = (WheelView) view.findViewById(R.id.min);
        wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
        wv_mins.setLabel(context.getString(R.string.pickerview_minutes));
        wv_mins.setCurrentItem(m);

        // 添加"年"监听
        OnItemSelectedListener wheelListener_year = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // The maximum is tracked so the selected day can be clamped after the rebuild; it
                // stays 31 for long months. Example: moving from March 31 (index 30) to February
                // 2023 moves the day to index 27, the 28th.
                int maxCurrentDaySize = 31;
                // Converts the index back to a year. Index 34 is 2024, which is divisible by 4 and
                // not by 100, so February gets 29 days. 2100 is divisible by 100 and not by 400,
                // so February gets 28.
                int year_num = index + startYear;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
                    wv_day.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
                    wv_day.setAdapter(new NumericWheelAdapter(1, 30));
                    maxCurrentDaySize = 30;
                } else {
                    if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0) {
                        wv_day.setAdapter(new NumericWheelAdapter(1, 29));
                        maxCurrentDaySize = 29;
                    } else {
                        wv_day.setAdapter(new NumericWheelAdapter(1, 28));
                        maxCurrentDaySize = 28;
                    }
                }
                //判断当前选择日  超过当前最大日
                if (wv_day.getCurrentItem() > (maxCurrentDaySize - 1))
                    wv_day.setCurrentItem(maxCurrentDaySize - 1);
                
            }
        };
        // 添加"月"监听
        OnItemSelectedListener wheelListener_month = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Mirrors the year listener, but takes the month from the new index and the year
                // from the year wheel's current position.
                int maxCurrentDaySize = 31;
                // Index 1 becomes month 2, which is February and goes to the leap-year branch.
                int month_num = index + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (list_big
                        .contains(String.valueOf(month_num))) {
                    wv_day.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String
                        .valueOf(month_num))) {
                    wv_day.setAdapter(new NumericWheelAdapter(1, 30));
                    maxCurrentDaySize = 30;
                } else {
                    if (((wv_year.getCurrentItem() + startYear) % 4 == 0 && (wv_year
                            .getCurrentItem() + startYear) % 100 != 0)
                            || (wv_year.getCurrentItem() + startYear) % 400 == 0) {
                        wv_day.setAdapter(new NumericWheelAdapter(1, 29));
                        maxCurrentDaySize = 29;
                    } else {
                        wv_day.setAdapter(new NumericWheelAdapter(1, 28));
                        maxCurrentDaySize = 28;
                    }
                }
                //判断当前选择日  超过当前最大日
                if (wv_day.getCurrentItem() > (maxCurrentDaySize - 1))
                    wv_day.setCurrentItem(maxCurrentDaySize - 1);
            }
        };
        // Both listeners share the list_big and list_little lists captured above, and both rewrite
        // the same day wheel.
        wv_year.setOnItemSelectedListener(wheelListener_year);
        wv_month.setOnItemSelectedListener(wheelListener_month);

        // 根据选择器类型指定字体大小并隐藏不需要的列
        int textSize = 6;
        // The type decides which columns show. For example, HOURS_MINS hides year, month and day
        // and uses size 24. Hidden wheels keep their positions and are still read by getTime. The
        // size stays 6 only if the type matches no listed case.
        switch (type) {
            case ALL:
                textSize = 18;
                break;
            case YEAR_MONTH_DAY:
                textSize = 24;
                wv_hours.setVisibility(View.GONE);
                wv_mins.setVisibility(View.GONE);
                break;
            case HOURS_MINS:
				textSize = 24;
				wv_year.setVisibility(View.GONE);
				wv_month.setVisibility(View.GONE);
                wv_day.setVisibility(View.GONE);
                break;
            case MONTH_DAY_HOUR_MIN:
                textSize = 18;
                wv_year.setVisibility(View.GONE);
                break;
            case YEAR_MONTH:
                textSize = 24;
                wv_day.setVisibility(View.GONE);
                wv_hours.setVisibility(View.GONE);
                wv_mins.setVisibility(View.GONE);
                break;
        }
        wv_day.setTextSize(textSize);
        wv_month.setTextSize(textSize);
        wv_year.setTextSize(textSize);
        wv_hours.setTextSize(textSize);
        wv_mins.setTextSize(textSize);
    }

    /**
     * Output has no zero padding: year index 34, month index 1, day index 28, hour 8 and minute 5
     * give "2024-2-29 8:5". The wheels are null until setPicker has run.
     */
    public String getTime() {
        StringBuffer sb = new StringBuffer();
        sb.append((wv_year.getCurrentItem() + startYear)).append("-")
                .append((wv_month.getCurrentItem() + 1)).append("-")
                .append((wv_day.getCurrentItem() + 1)).append(" ")
                .append(wv_hours.getCurrentItem())
                .append(":").append(wv_mins.getCurrentItem());
        return sb.toString();
    }

    /**
     * Only stores the view; the wheels are looked up later, in setPicker.
     */
    public void setView(View view) {
        this.view = view;
    }

}

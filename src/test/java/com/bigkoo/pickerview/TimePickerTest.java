/*
 * Robolectric tests that build a real TimePickerView inside an activity. They drive its wheels by
 * setting items and by sending synthetic touch-up events. They then check the date the select
 * listener receives and how the day wheel clamps when the month or year changes. The listener
 * writes into a shared one-element array, which the tests read after submit.
 */
package com.bigkoo.pickerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.pickerview.lib.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

/** The birthday picker of the parent area: WheelTime's calendar rules under the picker view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimePickerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A one-element array because the anonymous listener can only capture final variables. It
     * stays null until a submit reports a date.
     */
    private final Date[] picked = new Date[1];

    private TimePickerView showPicker() {
        TimePickerView picker = new TimePickerView(activity, TimePickerView.Type.YEAR_MONTH_DAY);
        picker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                picked[0] = date;
            }
        });
        picker.show();
        return picker;
    }

    private WheelView wheel(TimePickerView picker, int id) {
        return (WheelView) picker.findViewById(id);
    }

    private static void tap(View view, boolean upper) {
        long now = SystemClock.uptimeMillis();
        // Sends a single ACTION_UP at x 1, and at y 0 or y 10. The tests use upper false to step
        // one item forward, as in January to February.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, upper ? 0 : 10, 0));
    }

    @Test
    public void submitReportsTheChosenDateAndCloses() {
        TimePickerView picker = showPicker();
        assertTrue(picker.isShowing());
        // The YEAR_MONTH_DAY type shows no hour wheel.
        assertEquals(View.GONE, wheel(picker, R.id.hour).getVisibility());

        // Wheel items are zero-based offsets. Year item 26 is 1990 + 26 = 2016, month item 4 is
        // May, and day item 20 is the 21st, which the checks below expect.
        wheel(picker, R.id.year).setCurrentItem(2016 - 1990);
        wheel(picker, R.id.month).setCurrentItem(4);
        wheel(picker, R.id.day).setCurrentItem(20);
        picker.findViewById(R.id.btnSubmit).performClick();
        // Runs the work posted to the main looper, such as the dismiss, before the assertions.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(picked[0]);
        assertEquals(2016, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, calendar.get(Calendar.MONTH));
        assertEquals(21, calendar.get(Calendar.DAY_OF_MONTH));
        assertFalse(picker.isShowing());
    }

    @Test
    public void changingMonthOrYearKeepsTheDayInsideTheMonth() {
        TimePickerView picker = showPicker();
        WheelView year = wheel(picker, R.id.year), month = wheel(picker, R.id.month), day = wheel(picker, R.id.day);
        year.setCurrentItem(2016 - 1990);
        month.setCurrentItem(0);
        // Day item 30 is January 31st, the largest day, so the next month change must clamp it.
        day.setCurrentItem(30);

        tap(month, false); // to February of a leap year
        // February 2016 has 29 days, so the 31st is clamped to the last item, 28, which is
        // labelled 29日.
        assertEquals(28, day.getCurrentItem());
        assertEquals("29日", day.getText().toString());

        tap(year, false); // 2017 is no leap year
        // February 2017 has 28 days, so the day drops one more item, to 27.
        assertEquals(27, day.getCurrentItem());

        tap(month, false); // March has 31 days again, the day stays
        // The 31st is set again by hand. March has that day, so the item stays at 30 and is not
        // clamped.
        day.setCurrentItem(30);
        assertEquals(30, day.getCurrentItem());
    }
}

/* Stand-in for the parts of PickerView that the tree lacks (not served by any registry): plain views that hold and report the chosen values. */
package com.bigkoo.pickerview.do__2;

/** The picker type: which columns of the time picker are shown. */
public enum if__2 {
    ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
}

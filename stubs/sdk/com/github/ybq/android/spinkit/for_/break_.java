/* Stand-in for SpinKit (not served by any registry): the spinner is a plain ProgressBar. */
package com.github.ybq.android.spinkit.for_;

import android.graphics.drawable.ColorDrawable;

/** The Sprite style the loading dialog sets: one solid colour. */
public class break_ extends ColorDrawable {
    public break_() {
        super(0xFFFFA000);
    }
}

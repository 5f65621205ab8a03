/*
 * Maps a gravity and a direction to a slide animation resource; only bottom gravity is mapped, and
 * any other gravity returns -1.
 */
package com.bigkoo.pickerview.anim;

import android.view.Gravity;

import com.bigkoo.pickerview.R;

public class AnimationStyles {
    public static int getAnimationRes(int gravity, boolean isInAnimation){
        int res = -1;

        switch (gravity) {
        case Gravity.BOTTOM:
            res = isInAnimation ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
            break;
        }

        return res;
    }
}

/*
 * Holds the loading bar's label part.
 */
package com.elrotro.mgarden.ad.widget;

import com.badlogic.gdx.scenes.scene2d.Group;

import net.mwplay.nativefont.NativeLabel;

/**
 * Parts of the loading bar.
 */
public class ProgressWidget {
    /** The percentage shown at the end of the bar's fill. */
    public static class PercentLabel extends Group {
        private final NativeLabel label;

        public PercentLabel(NativeLabel label) {
            this.label = label;
            addActor(label);
            // Applies the label's starting text so the sizes are right before the first update.
            setText(label.getText().toString());
        }

        public void setText(String text) {
            label.setText(text);
            // Sizing the label to its preferred size, and the group to the label, keeps the
            // group's bounds matching the text, for example when "9%" becomes "100%".
            label.setSize(label.getPrefWidth(), label.getPrefHeight());
            setSize(label.getWidth(), label.getHeight());
        }
    }
}

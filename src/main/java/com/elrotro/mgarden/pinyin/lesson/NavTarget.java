/*
 * Plain holder pairing a position with a Destination, an index and an optional label.
 */
package com.elrotro.mgarden.pinyin.lesson;

import com.badlogic.gdx.math.Vector2;

public class NavTarget {
    Vector2 position;
    Destination target;
    String label;
    int index;
    /**
     * This constructor leaves label null.
     */
    public NavTarget(Vector2 position, Destination target, int index) {
        this.position = position;
        this.target = target;
        this.index = index;
    }

    public NavTarget(Vector2 position, Destination target, String label, int index) {

        this.position = position;
        this.target = target;
        this.label = label;
        this.index = index;
    }

    enum Destination {
        exercises, course, table
    }
}

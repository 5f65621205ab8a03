/*
 * An AnimGroup built from a path that adds nothing of its own; all behaviour comes from AnimGroup.
 */
package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.utils.guide.AnimGroup;

/**
 * A house with two doors, one in each half; its skeleton opens them with "idle_L" and "idle_R".
 */
public class BuildingAnimGroup extends AnimGroup {
    public BuildingAnimGroup(String path) {
        super(path);
    }
}

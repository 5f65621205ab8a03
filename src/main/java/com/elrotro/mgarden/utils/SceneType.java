package com.elrotro.mgarden.utils;

/**
 * The scenes of the home screen, one for each kind of content.
 */
public enum SceneType {
    MA, EN, RZ, LO, PY, VIDEO, STORY, SONG
}

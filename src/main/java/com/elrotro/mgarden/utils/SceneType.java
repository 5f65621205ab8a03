/*
 * Each constant builds both positions from its house point, and all of them share y = 160.
 */
package com.elrotro.mgarden.utils;

import com.badlogic.gdx.math.Vector2;

/**
 * The scenes of the home screen, one for each kind of content. housePosition is where the
 * scene's house stands, videoPosition the door the dog runs to (the two-door house writes the
 * door it chose into it).
 */
public enum SceneType {
    MA(179, 160), EN(191, 160), RZ(255, 160), LO(209, 160), PY(236, 160), VIDEO(94, 160), STORY(200, 160), SONG(200, 160);

    public final Vector2 housePosition;
    public final Vector2 videoPosition;

    SceneType(float houseX, float houseY) {
        housePosition = new Vector2(houseX, houseY);
        // The door point sits 250 right and 30 up from the house: MA's (179, 160) gives (429,
        // 190).
        videoPosition = new Vector2(houseX + 250, houseY + 30);
    }
}

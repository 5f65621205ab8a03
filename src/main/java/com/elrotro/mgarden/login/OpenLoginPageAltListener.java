package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Tapping opens topBar in place of the StartPanel.
 */
class OpenLoginPageAltListener extends ClickListener {
    final StartPanel $;

    OpenLoginPageAltListener(StartPanel $) {
        this.$ = $;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = 0.8f;
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = 1f;

        // Does nothing unless the StartPanel is on a LoginScreen.
        if ($.getStage() == null) return;
        if (!($.getStage() instanceof LoginScreen)) return;

        $.setTouchable(Touchable.disabled);
        ((LoginScreen) $.getStage()).switchPopup($, ((LoginScreen) $.getStage()).topBar);
    }
}

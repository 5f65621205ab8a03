/*
 * Lowers the touched actor's red channel while it is held and resets it on release. When the
 * StartPanel is on a LoginScreen, it then blocks the panel's input and has the screen switch from
 * it to registerPanel.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Tapping opens registerPanel in place of the StartPanel.
 */
class OpenRegisterPanelListener extends ClickListener {
    final StartPanel panel;

    OpenRegisterPanelListener(StartPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = 0.8f;
        // Claims the touch so the matching touchUp is delivered here.
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        // Any release after the press triggers the switch, even one made off the actor.
        event.getListenerActor().getColor().r = 1f;

        // Does nothing unless the StartPanel is on a LoginScreen.
        if (panel.getStage() == null) return;
        if (!(panel.getStage() instanceof LoginScreen)) return;

        // Keeps repeated taps from starting another switch. PopupPanel.setStage re-enables touch
        // when the panel is next put on a stage.
        panel.setTouchable(Touchable.disabled);
        ((LoginScreen) panel.getStage()).switchPopup(panel, ((LoginScreen) panel.getStage()).registerPanel);
    }
}

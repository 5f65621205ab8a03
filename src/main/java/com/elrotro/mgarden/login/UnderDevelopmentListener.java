/*
 * A press-feedback listener for a StartPanel control that asks the platform to tryOpen, shows a
 * toast only when that returns false, and then calls the panel's proceed whatever the outcome.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.utils.guide.StageToast;
import com.elrotro.mgarden.utils.platform.AppInfo;

class UnderDevelopmentListener extends ClickListener {
    final StartPanel panel;

    UnderDevelopmentListener(StartPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Returning true claims the touch so touchUp is delivered, and touchUp restores the dimmed
        // red channel.
        event.getListenerActor().getColor().r = 0.8f;
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = 1f;

        if (!AppInfo.getPlatform().tryOpen(Gdx.app)) {
            StageToast.show(panel.getStage(), "开发中...");
        }

        panel.proceed();
    }
}

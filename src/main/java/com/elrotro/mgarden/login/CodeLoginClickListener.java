/*
 * Checks the phone number and SMS code typed into a CodeLoginPanel when its button is released. It
 * shows a toast and stops at the first failed check. When every check passes and the panel is on a
 * LoginScreen, it hands both values to that screen's floatingPanel and switches the popup to it.
 * Pressing dims the button and releasing restores it.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.utils.PhoneUtils;
import com.elrotro.mgarden.utils.guide.StageToast;

class CodeLoginClickListener extends ClickListener {
    final CodeLoginPanel panel;

    CodeLoginClickListener(CodeLoginPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Setting red to 0.8 tints the button as press feedback; returning true claims the touch
        // so that touchUp is delivered for this pointer.
        event.getListenerActor().getColor().r = 0.8f;
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        event.getListenerActor().getColor().r = 1;
        String phone = panel.phoneField.passwordField.getText();
        String code = panel.codeField.phoneField.getText();
        if (phone == null || phone.length() == 0) {
            StageToast.show(panel.getStage(), "手机号不为空");
            return;
        }

        if (!PhoneUtils.isValidPhone(phone)) {
            StageToast.show(panel.getStage(), "手机号格式错误");
            return;
        }
        if (code == null || code.length() == 0) {
            StageToast.show(panel.getStage(), "验证码不为空");
            return;
        }

        // The code's content is not checked, only that it has at least four characters, so "12ab"
        // passes.
        if (code.length() < 4) {
            StageToast.show(panel.getStage(), "验证码格式错误");
            return;
        }
        // Outside a LoginScreen the checks still run but nothing happens afterwards.
        if (panel.getStage() != null && panel.getStage() instanceof LoginScreen) {
            ((LoginScreen) panel.getStage()).floatingPanel.setCredentials(phone, code);
            ((LoginScreen) panel.getStage()).switchPopup(panel, ((LoginScreen) panel.getStage()).floatingPanel);
        }
    }
}

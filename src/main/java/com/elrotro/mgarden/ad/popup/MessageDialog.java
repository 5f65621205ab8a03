/*
 * Reuses ConfirmDialog with the cancel button hidden and the ok button centred.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.graphics.Color;
import com.elrotro.mgarden.ad.screen.ConfirmDialog;
import com.elrotro.mgarden.utils.guide.BaseStage;

/**
 * A notice shown at once over a stage: the title, the message and one "确定" button, which
 * closes it and runs onClose.
 */
public class MessageDialog extends ConfirmDialog {
    public MessageDialog(BaseStage stage, String title, String message, Runnable onClose) {
        setMessage(title + "\n\n" + message).build();
        findActor("cancel").setVisible(false);
        // Centres ok in the panel: with the sizes build gives, (700 − 240) / 2 = 230.
        findActor("ok").setX((findActor("panel").getWidth() - findActor("ok").getWidth()) / 2);
        show(stage, onClose, null);
    }
}

/*
 * Builds its actors the first time it is put on a stage: a background, three level icons with a
 * movable selection marker, and confirm and cancel buttons. The current level is read from
 * preferences under a key made of the subject and the user's uid. Clicks change only the in-memory
 * level until confirm writes and flushes it. Both buttons remove the window before calling
 * onClose.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.netutils.UserInfo;

/**
 * Lets the child's level in a subject be chosen: 基础, 进阶 or 提高 (Prefs.STATE_NONE, STATE_MID,
 * STATE_END, kept per subject and user under Prefs.KEY_PREFIX). The choice is stored on
 * confirming; cancelling leaves it. Either way the window closes and runs onClose.
 */
public class GuideWindow extends Group {
    private static final String[] ICONS = {"main/imgs/ic_jichu.png", "main/imgs/ic_jinjie.png", "main/imgs/ic_tigao.png"};
    private final ClassManager.Subject subject;
    private Runnable onClose;
    /**
     * Index of the chosen icon, 0 to 2 once a click sets it; it starts as the saved value.
     */
    private int level;

    public GuideWindow(ClassManager.Subject subject) {
        this.subject = subject;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /**
     * For a subject named CH and uid "42" the key is KEY_PREFIX + "CH42". With no user the uid
     * part is empty, so one choice is shared by everyone not logged in.
     */
    private String key() {
        return Prefs.KEY_PREFIX + subject.name() + (UserInfo.get() != null ? UserInfo.get().getUid() : "");
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Removal also calls setStage with null, and a second add finds the children already
        // present. Either way nothing is rebuilt, so the layout is made once.
        if (stage == null || getChildren().size > 0) {
            return;
        }
        setSize(stage.getWidth(), stage.getHeight());
        DisposableImage background = new DisposableImage("main/imgs/background.png");
        background.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        addActor(background);
        level = Prefs.getPreferences().getInteger(key(), Prefs.STATE_NONE);
        final DisposableImage selected = new DisposableImage("main/imgs/ic_selected.png");
        for (int i = 0; i < ICONS.length; i++) {
            final int choice = i;
            final DisposableImage icon = new DisposableImage(ICONS[i]);
            // i - 1 runs -1, 0, 1, so the icons sit left of, on and right of the centre, each one
            // icon width plus 40 apart.
            icon.setPosition(getWidth() / 2 + (i - 1) * (icon.getWidth() + 40), getHeight() / 2 + 40, Align.center);
            icon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    level = choice;
                    mark(selected, icon);
                }
            });
            addActor(icon);
            // The saved value is compared with the icon index, so a stored choice gets the marker
            // when the window opens.
            if (i == level) {
                mark(selected, icon);
            }
        }
        // Added after the icons so the marker is drawn over them.
        addActor(selected);
        DisposableImage yes = new DisposableImage("main/imgs/button_yes.png");
        // yes is left-aligned 20 right of centre and cancel is right-aligned 20 left of it,
        // leaving a 40-wide gap between them.
        yes.setPosition(getWidth() / 2 + 20, getHeight() / 2 - 120, Align.left);
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Preferences prefs = Prefs.getPreferences();
                prefs.putInteger(key(), level);
                // Flushed before closing so the choice survives the app being stopped.
                prefs.flush();
                close();
            }
        });
        addActor(yes);
        DisposableImage cancel = new DisposableImage("main/imgs/button_cancel.png");
        cancel.setPosition(getWidth() / 2 - 20, getHeight() / 2 - 120, Align.right);
        cancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        addActor(cancel);
    }

    private void mark(Actor selected, Actor icon) {
        // Centres the marker on the icon's top-right corner; both share this group, so their
        // coordinates match.
        selected.setPosition(icon.getX(Align.topRight), icon.getY(Align.topRight), Align.center);
    }

    private void close() {
        remove();
        if (onClose != null) {
            onClose.run();
        }
    }
}

package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.classdata.Prefs;

import java.net.URI;

/**
 * 头像修改
 */
public class AvatarSelectDialog extends Dialog {
    /**
     * Field initialisers run before the constructor body, so the atlas is ready when the
     * constructor sets the background.
     */
    private final TextureAtlas atlas = (TextureAtlas) AssetLoader.getInstance().load("main/imgs/select_head.atlas");

    public AvatarSelectDialog(String title, WindowStyle style) {
        super(title, style);
        setBackground(new TextureRegionDrawable(atlas.findRegion("bg_select_head")));
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Heads are added only while on a stage. The else branch clears them on removal, so
        // showing the dialog again does not stack a second set.
        if (stage != null) {
            // Dialog.show adds the dialog before sizing it: the heads are laid out on its background's size
            pack();
            AtlasButton head1 = new AtlasButton(atlas.findRegion("touxiang01"));
            head1.setUserObject("select_head02");
            // The first row starts 118 from the left and 132 below the top. For example, a height
            // of 500 and a head 100 tall give y = 500 - 132 - 100 = 268. The next heads follow at
            // 85-unit gaps.
            head1.setPosition(118, getHeight() - 132 - head1.getHeight());

            AtlasButton head2 = new AtlasButton(atlas.findRegion("touxiang05"));
            head2.setUserObject("select_head01");
            head2.setPosition(head1.getX() + head1.getWidth() + 85, getHeight() - 132 - head2.getHeight());

            AtlasButton head3 = new AtlasButton(atlas.findRegion("touxiang03"));
            head3.setUserObject("select_head03");
            head3.setPosition(head2.getX() + head2.getWidth() + 85, getHeight() - 132 - head3.getHeight());

            AtlasButton head4 = new AtlasButton(atlas.findRegion("touxiang02"));
            head4.setUserObject("select_head05");
            // The second row starts at x = 220, 47 below the bottom edge of the first row.
            head4.setPosition(220, head1.getY() - 47 - head4.getHeight());

            AtlasButton head5 = new AtlasButton(atlas.findRegion("touxiang04"));
            head5.setUserObject("select_head06");
            head5.setPosition(head4.getX() + head4.getWidth() + 85, head1.getY() - 47 - head4.getHeight());

            addActor(head1);
            addActor(head2);
            addActor(head3);
            addActor(head4);
            addActor(head5);

            // Covers every child, not only the heads. Children with a null user object just hide
            // the dialog on a tap.
            for (final Actor child : getChildren()) {
                child.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        hide();
                        if (child.getUserObject() != null) {
                            Preferences prefs = Prefs.getUserPrefs();
                            // Flushed at once so the choice is stored before the stage acts on the
                            // same URI.
                            prefs.putString("avatar", "assets://" + child.getUserObject());
                            prefs.flush();
                            if (getStage() instanceof BaseStage) {
                                ((BaseStage) getStage()).openUri(URI.create("assets://" + child.getUserObject()));
                            }
                        }
                    }
                });
            }
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Coordinates are local to the dialog, so anything outside 0..width by
                    // 0..height lies beyond the background.
                    if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
                        hide();
                    }
                }
            });
        } else {
            clear();

        }
    }
}

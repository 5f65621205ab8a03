/*
 * Lays a 760×520 solid card, a centred title and a close "×" label; subclasses then add widgets
 * made by font(), button() and field(). Every font made by font() is kept in fonts, and dispose()
 * frees them together, so the panel owns its fonts. Touch is switched on whenever the panel is put
 * on a stage. close() switches touch off and hands the panel to the LoginScreen's hidePopup, so a
 * closing panel ignores taps. close() does nothing when the stage is not a LoginScreen.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;
import com.elrotro.mgarden.utils.guide.PasswordField;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

/**
 * The frame the login screen's small panels share: a card with a title, buttons and the login
 * text fields, the fonts they use, and close() to slide the panel away.
 */
abstract class PopupPanel extends Group implements Disposable {
    /**
     * Panel size in stage units; subclasses centre widgets with (WIDTH - w) / 2, e.g. (760 - 386)
     * / 2 = 187.
     */
    static final float WIDTH = 760, HEIGHT = 520;
    /**
     * Every font returned by font() is added here so dispose() can free it.
     */
    final Array<NativeFont> fonts = new Array<NativeFont>();
    final LoginScreen screen;
    /**
     * Null until the first field() call builds it; later fields and CodeLoginPanel's code field
     * share that one style.
     */
    TextField.TextFieldStyle fieldStyle;

    PopupPanel(LoginScreen screen, String title) {
        this.screen = screen;
        setSize(WIDTH, HEIGHT);
        DisposableImage card = new DisposableImage(DisposableImage.createSolidDrawable(new Color(0xFFF6E0FF), (int) WIDTH, (int) HEIGHT));
        card.setSize(WIDTH, HEIGHT);
        addActor(card);
        NativeLabel titleLabel = new NativeLabel(title, font(40), new Color(0x6c4e2dff));
        titleLabel.resetWidthAndHeight();
        // Align.top puts the label's top edge 40 units below the card's top, with the label
        // centred on x = 380.
        titleLabel.setPosition(WIDTH / 2, HEIGHT - 40, Align.top);
        addActor(titleLabel);
        NativeLabel cancel = button("×", 40, 40, 0x949494ff);
        // The 40×40 label spans x 700 to 740 and y 460 to 500, 20 units in from the top-right
        // corner.
        cancel.setPosition(WIDTH - 60, HEIGHT - 60);
        cancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        addActor(cancel);
    }

    /**
     * Each call makes a new font even for a size already used, so repeated calls keep growing
     * fonts until dispose.
     */
    NativeFont font(int size) {
        NativeFont font = new NativeFont();
        font.setSize(size);
        fonts.add(font);
        return font;
    }

    /** A label that works as a button: text on the login atlas' button background. */
    NativeLabel button(String text, float width, float height, int color) {
        // A new LabelStyle and a new size-32 font for each button, so editing one button's style
        // leaves the others unchanged.
        Label.LabelStyle style = new Label.LabelStyle(font(32), new Color(color));
        NativeLabel label = new NativeLabel(text, style);
        label.setAlignment(Align.center);
        label.setSize(width, height);
        return label;
    }

    /** A login text field (icon, background and text box) at height y. */
    PasswordField field(String icon, String hint, boolean password, float y) {
        // Only the first call builds the style; later calls reuse it, fonts and colours included.
        if (fieldStyle == null) {
            fieldStyle = new TextField.TextFieldStyle();
            fieldStyle.font = font(25);
            fieldStyle.messageFont = fieldStyle.font;
            fieldStyle.messageFontColor = new Color(0x949494ff);
            fieldStyle.fontColor = new Color(0xffa800ff);
            // A 2×32 solid cursor and a 2×40 selection drawable, each in the text field's own
            // colours.
            fieldStyle.cursor = DisposableImage.createSolidDrawable(Color.BROWN, 2, 32);
            fieldStyle.selection = DisposableImage.createSolidDrawable(Color.GRAY, 2, 40);
        }
        PasswordField field = new PasswordField(new TextureRegion((Texture) AssetLoader.getInstance().load(icon)),
                new TextureRegion((Texture) AssetLoader.getInstance().load("login/img/bg_input.png")), fieldStyle, password);
        field.passwordField.setMessageText(hint);
        // Centred horizontally; y is the field's bottom edge.
        field.setPosition((WIDTH - field.getWidth()) / 2, y);
        addActor(field);
        return field;
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            // Re-enables input each time the panel is added to a stage, undoing the disable set by
            // close() or the open listeners. Removal (stage null) leaves the touchable state as it
            // was.
            setTouchable(Touchable.enabled);
        }
    }

    public void close() {
        // instanceof is false for a null stage, so a panel that is not on a stage is left alone.
        if (getStage() instanceof LoginScreen) {
            setTouchable(Touchable.disabled);
            ((LoginScreen) getStage()).hidePopup(this);
        }
    }

    @Override
    public void dispose() {
        // Frees only the fonts collected by font(); after clear(), a second call frees nothing.
        for (NativeFont font : fonts) {
            font.dispose();
        }
        fonts.clear();
    }
}

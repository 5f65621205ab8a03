/*
 * Builds a fixed-layout dialog with a question label, a digits-only answer field, and submit and
 * close buttons, then asks the first question. Submit compares the typed text with the stored
 * product. A match hides the keyboard and the dialog and runs target; otherwise a fresh question
 * replaces the old one and the field is cleared. Closing hides the dialog without running target.
 */
package com.elrotro.mgarden.ad.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

/**
 * The parents' lock in front of the parent area and the pay pages: it asks for the product of two
 * numbers, and only the right answer hides it and runs the target. A wrong answer asks a new
 * question.
 */
public class ParentPasswordDialog extends Dialog {
    private final Runnable target;
    private final NativeLabel questionLabel;
    private final NativeTextField answerField;
    /**
     * The product of the current question, replaced by every ask().
     */
    private int answer;

    public ParentPasswordDialog(String title, WindowStyle style, Runnable target) {
        super(title, style);
        this.target = target;
        setBackground(new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_bg_modify_password.png"))));
        Color textColor = new Color(0.28235295f, 0.12156863f, 0.015686275f, 1);

        AtlasButton close = new AtlasButton("parents/setting/ps_button_close.png");
        close.setPosition(946, 519);
        addActor(close);
        close.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Close hides the keyboard too, and never runs target.
                Gdx.input.setOnscreenKeyboardVisible(false);
                hide();
            }
        });

        // The title font is cast to NativeFont, so the style passed in must carry one.
        questionLabel = new NativeLabel("", (NativeFont) style.titleFont, textColor);
        questionLabel.setPosition(517, 420);
        addActor(questionLabel);

        TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle();
        fieldStyle.background = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getInstance().load("parents/setting/ps_textfield_long.png")));
        fieldStyle.font = style.titleFont;
        fieldStyle.fontColor = textColor;
        fieldStyle.messageFont = style.titleFont;
        fieldStyle.messageFontColor = textColor;
        answerField = new NativeTextField("", fieldStyle);
        // Only digits can be typed, so the text always compares as a plain number string.
        answerField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        answerField.setMessageText("请输入答案");
        answerField.setWidth(360);
        answerField.setPosition(517, 340);
        addActor(answerField);

        AtlasButton submit = new AtlasButton("parents/setting/ps_button_sure.png");
        submit.setPosition(618, 189);
        addActor(submit);
        submit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Compared as text: for 7 × 8 only "56" passes, while "056" or an empty field
                // fails.
                if (String.valueOf(answer).equals(answerField.getText())) {
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    hide();
                    // Hidden before target runs, so whatever target opens is not covered by this
                    // dialog.
                    ParentPasswordDialog.this.target.run();
                } else {
                    ask();
                }
            }
        });
        // Runs last because ask() writes to questionLabel and answerField, which must exist first.
        ask();
    }

    private void ask() {
        // Both bounds are inclusive, so each factor is 2 to 9 and the answer is 4 to 81.
        int a = MathUtils.random(2, 9);
        int b = MathUtils.random(2, 9);
        answer = a * b;
        questionLabel.setText("家长验证：" + a + " × " + b + " = ?");
        questionLabel.resetWidthAndHeight();
        answerField.setText("");
    }
}

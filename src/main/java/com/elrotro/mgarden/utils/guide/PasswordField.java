/*
 * Builds a password input row where a background image sets the group's size and a left icon, a
 * native text field and an optional eye icon sit on top of it. Clicking the eye flips the field's
 * password mode, and the field's own setPasswordMode override reloads the eye texture to match.
 * The focus listener lives on whichever stage holds the group and is moved by setStage as the
 * group is added or removed.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;

import net.mwplay.nativefont.NativeTextField;

public class PasswordField extends Group {
	// Tints both icons while the text field has keyboard focus
	FocusListener focusListener = new FocusListener() {
		@Override
		public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
			// Every focus change on the stage reaches this listener, so focus moving to another
			// actor or the field losing it both fall to the white branch.
			if (actor == passwordField && focused) {
				leftIcon.setColor(new Color(0xffa800ff));
				eyeIcon.setColor(new Color(0xffa800ff));
			}
			else {
				leftIcon.setColor(Color.WHITE);
				eyeIcon.setColor(Color.WHITE);
			}
		}
	};

	public NativeTextField passwordField;
	DisposableImage leftIcon;
	DisposableImage eyeIcon;

	public PasswordField(TextureRegion icon, TextureRegion background, TextField.TextFieldStyle style, boolean showEye) {
		DisposableImage bg = new DisposableImage(background);
		this.setSize(bg.getWidth(), bg.getHeight());
		addActor(bg);

		passwordField = new NativeTextField("", style) {
			@Override
			public void setPasswordMode(boolean passwordMode) {
				super.setPasswordMode(passwordMode);
				eyeIcon.loadTexture(passwordMode ? "login/img/ic_see_no.png" : "login/img/ic_see.png");
			}
		};
		passwordField.setAlignment(Align.left + Align.center);

		leftIcon = new DisposableImage(icon);
		leftIcon.setPosition(34, (getHeight() - leftIcon.getHeight()) / 2);

		eyeIcon = new DisposableImage(passwordField.isPasswordMode() ? "login/img/ic_see_no.png" : "login/img/ic_see.png");
		// The eye sits one eye-width in from the right edge; its width is reserved in the layout
		// below even when showEye is false and the icon is never added.
		eyeIcon.setPosition(getWidth() - eyeIcon.getWidth() * 2, (getHeight() - eyeIcon.getHeight()) / 2);
		if (showEye) {
			addActor(eyeIcon);
			eyeIcon.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					passwordField.setPasswordMode(!passwordField.isPasswordMode());
				}
			});
		}
		// 34 is the gap left of the icon, between icon and field, and between field and eye. With
		// a 600 wide group, a 40 wide icon and a 30 wide eye, the field is 600 - 102 - 40 - 60 =
		// 398 wide at x 108, ending at 506, 34 short of the eye at 540.
		passwordField.setSize(getWidth() - 34 * 3 - leftIcon.getWidth() - eyeIcon.getWidth() * 2, getHeight());
		passwordField.setX(34 * 2 + leftIcon.getWidth());
		addActor(leftIcon);
		addActor(passwordField);
	}

	@Override
	protected void setStage(Stage stage) {
		// getStage() still returns the old stage only until super.setStage runs, so the listener
		// has to be removed first.
		if (stage == null && getStage() != null) {
			getStage().removeListener(focusListener);
		}
		super.setStage(stage);
		// The listener goes on the stage so it sees focus changes for every actor. setStage gets
		// null on removal, which takes it off the old stage.
		if (stage != null) {
			stage.addListener(focusListener);
		}
	}
}

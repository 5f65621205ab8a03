/*
 * Builds a verification-code row: an icon, a text field, a countdown label, a thin divider and a
 * tappable send label laid out left to right over a background image. Tapping the send label runs
 * an optional callback, checks the stored phone string rather than the text field's content, and
 * if it passes records the send time, starts the countdown and asks UserApi to send a code,
 * reporting each outcome as a toast. The send time and cooldown are static, so all instances share
 * one cooldown, and updateCountdown rebuilds the countdown from them whenever the group joins a
 * stage.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

public class SmsCodeField extends Group {
	FocusListener focusListener = new FocusListener() {
		@Override
		public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
			if (actor == phoneField && focused) {
				icon.setColor(new Color(0xffa800ff));
			}
			else {
				icon.setColor(Color.WHITE);
			}
		}
	};

	ClickListener clickListener = new ClickListener() {
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			// Lowering the red channel dims the label while pressed, and returning true makes the
			// listener receive the matching touchUp.
			event.getListenerActor().getColor().r = .8f;
			return true;
		}

		@Override
		public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
			event.getListenerActor().getColor().r = 1;
			// The callback runs before the checks, so a phone it passes to setPhone is the one
			// validated.
			if (callback != null) callback.run();
			// Only an empty value and a length under 11 are rejected; each shows its own toast and
			// sends nothing.
			if (phone == null || phone.length() == 0) {
				StageToast.show(getStage(), "手机号不为空");
			}
			else if (phone.length() < 11) {
				StageToast.show(getStage(), "手机号格式错误");
			}
			else {
				StageToast.show(getStage(), "发送验证码...");
				// The send time is recorded and the countdown started before the request, so the
				// send label stays disabled for the full cooldown even if the request fails.
				lastSendTime = System.currentTimeMillis();
				updateCountdown();

				UserApi.sendSmsCode(phone, new NetClient.ResultCallback<NetResult>(ActorHelper.guard(sendCodeLabel)) {
					@Override
					public void success(NetResult data) {
						StageToast.show(getStage(), "发送验证码成功");
					}

					// fail and error both show the description from the result, while failed,
					// which gets a Throwable instead of a result, shows a fixed network message.
					@Override
					public void fail(NetResult data) {
						StageToast.show(getStage(), data.getDescription());
					}

					@Override
					public void failed(Throwable t) {
						StageToast.show(getStage(), "网络异常");
					}

					@Override
					public void error(NetResult data) {
						StageToast.show(getStage(), data.getDescription());
					}
				});
			}
		}
	};

	public static long cooldownSeconds = 60;
	// Starts far enough in the past that no cooldown is active initially
	public static long lastSendTime = System.currentTimeMillis() - cooldownSeconds * 60 * 1000;

	TextureAtlas atlas = AssetLoader.getInstance().load("login/img/login.atlas");
	Actor icon;
	public NativeTextField phoneField;
	NativeLabel countdownLabel;
	DisposableImage divider;
	NativeLabel sendCodeLabel;
	Runnable callback;
	public String phone;

	public SmsCodeField(TextureRegion icon, TextField.TextFieldStyle style, String phone) {
		DisposableImage bg = new DisposableImage(icon);
		this.setSize(bg.getWidth(), bg.getHeight());
		addActor(bg);

		this.icon = new DisposableImage("login/img/ic_code_default.png");
		this.icon.setPosition(34, (getHeight() - this.icon.getHeight()) / 2);
		addActor(this.icon);

		phoneField = new NativeTextField("", style);
		phoneField.setAlignment(Align.center);
		phoneField.setSize(200, getHeight());
		phoneField.setPosition(34 * 2 + this.icon.getWidth(), 0);
		addActor(phoneField);

		countdownLabel = new NativeLabel("30s", (NativeFont)style.font, new Color(0x585858ff));
		countdownLabel.setAlignment(Align.center);
		countdownLabel.setSize(60, getHeight());
		countdownLabel.setVisible(false);
		// Each piece is placed from the right edge of the one before: the countdown 18 after the
		// 200 wide field, the divider 12 after the 60 wide countdown, and the send label 12 after
		// the 2 wide divider.
		countdownLabel.setX(phoneField.getX() + phoneField.getWidth() + 18);
		addActor(countdownLabel);

		divider = new DisposableImage(DisposableImage.createSolidDrawable(new Color(0xffab0bff), 2, (int)(getHeight() * .5f)));
		divider.setPosition(countdownLabel.getX() + countdownLabel.getWidth() + 12, (getHeight() - divider.getHeight()) / 2);
		addActor(divider);

		sendCodeLabel = new NativeLabel("获取验证码", (NativeFont)style.font, new Color(0x585858ff));
		sendCodeLabel.setWidth(170);
		sendCodeLabel.setAlignment(Align.center);
		sendCodeLabel.setHeight(getHeight());
		sendCodeLabel.setX(divider.getX() + divider.getWidth() + 12);
		addActor(sendCodeLabel);
		sendCodeLabel.addListener(clickListener);
		this.phone = phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	protected void setStage(Stage stage) {
		if (stage == null && getStage() != null) {
			getStage().removeListener(focusListener);
		}
		super.setStage(stage);
		if (stage != null) {
			updateCountdown();
			stage.addListener(focusListener);
		}
		else {
			// The countdown actions run on this group, so clearing them stops the timer on
			// removal; because lastSendTime is static, re-adding the group recomputes the
			// remaining time instead of losing it.
			clearActions();
		}
	}

	// Shows the remaining cooldown and disables the send button until it runs out
	void updateCountdown() {
		if (System.currentTimeMillis() < lastSendTime + cooldownSeconds * 1000) {
			// Rounds up to whole seconds. For example, 14 700 ms left gives 15. The min caps the
			// value at the cooldown if lastSendTime lies in the future.
			int t = (int)Math.min((lastSendTime + cooldownSeconds * 1000 - System.currentTimeMillis() + 999) / 1000, cooldownSeconds);
			// The label's user object carries the seconds left from one tick of the repeated
			// action to the next.
			countdownLabel.setUserObject(t);
			countdownLabel.setVisible(true);
			countdownLabel.postText(t + "s");
			sendCodeLabel.getColor().a = .8f;
			sendCodeLabel.setTouchable(Touchable.disabled);
			// The delay-then-run sequence repeats t times, one per second. For t = 3 the label
			// shows 3s, then 2s, 1s and finally 0s, at which point the send label is re-enabled
			// and the countdown hidden.
			addAction(Actions.repeat(t, Actions.sequence(Actions.delay(1), Actions.run(new Runnable() {
				@Override
				public void run() {
					int t = (Integer)countdownLabel.getUserObject();
					t--;
					countdownLabel.postText(t + "s");
					if (t > 0) {
						countdownLabel.setUserObject(t);
					}
					else {
						sendCodeLabel.getColor().a = 1;
						sendCodeLabel.setTouchable(Touchable.enabled);
						countdownLabel.setVisible(false);
					}
				}
			}))));
		}
		else {
			countdownLabel.setVisible(false);
			sendCodeLabel.getColor().a = 1;
			sendCodeLabel.setTouchable(Touchable.enabled);
		}
	}

	public void setCallback(Runnable callback) {
		this.callback = callback;
	}
}

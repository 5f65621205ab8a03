/*
 * Builds a bottom-anchored overlay that is inflated once, added to the activity's content view on
 * show and removed after a slide-out animation on dismiss. The constructor calls initViews,
 * initAnimation and initEvents in that order, so subclasses that override them can rely on the
 * views existing before animations and events are set up. The isShowing and isDismissing flags
 * stop a second attach or a second dismiss. dismissImmediately clears both flags and then notifies
 * the dismiss listener.
 */
package com.bigkoo.pickerview.picker;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.bigkoo.pickerview.R;
import com.bigkoo.pickerview.anim.AnimationStyles;
import com.bigkoo.pickerview.listener.OnDismissListener;

public class BasePickerView {

	private Context context;

	private OnDismissListener dismissListener;

	private boolean isDismissing;

	private boolean isShowing;

	protected ViewGroup contentContainer;

	/**
	 * Pins the content container to the bottom, full width and wrapping its height, which matches
	 * the bottom slide animations.
	 */
	private final FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM);

	private Animation inAnimation;
	private Animation outAnimation;

	private ViewGroup decorView;
	private ViewGroup rootView;
	
	private int gravity = Gravity.BOTTOM;
	
	public BasePickerView(Context context) {
		this.context = context;

		initViews();
		initAnimation();
		initEvents();
	}

	protected void initViews() {
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Finds the activity's content frame; casting the context to Activity throws
		// ClassCastException for any other kind of context.
		decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView()
				.findViewById(android.R.id.content);
		// The decor view is passed only to resolve layout params, and attachToRoot is false; the
		// view is attached later, in show.
		rootView = (ViewGroup) layoutInflater.inflate(R.layout.layout_basepickerview,
				decorView, false);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		contentContainer = (ViewGroup) rootView
				.findViewById(R.id.content_container); 
		contentContainer.setLayoutParams(contentLayoutParams);
		
	}

	protected void initAnimation() {
		inAnimation = createInAnimation();
		outAnimation = createOutAnimation();
	}

	protected void initEvents() {
	}

	
	private void attachView(View view) {
		decorView.addView(view);
		contentContainer.startAnimation(inAnimation);
	}
	
	public void show() {
		if (isShowing()) {
			return;
		}
		isShowing = true;
		attachView(rootView);
	}

	public boolean isShowing() {
		// Counts as showing when either the root has a parent or the flag is set, so a second show
		// call returns early even before the view is attached.
		return rootView.getParent() != null || isShowing;
	}

	/**
	 * Dismiss the pop window.
	 */
	public void dismiss() {
		if (isDismissing) {
			return;
		}
		// Set before the animation starts, so repeated dismiss calls during the slide-out are
		// ignored until dismissImmediately clears the flag.
		isDismissing = true;
		outAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted instead of run inside the animation callback, which defers the
				// view-tree change to a later pass of the UI thread.
				decorView.post(new Runnable() {

					@Override
					public void run() {
						dismissImmediately();
					}

				});
			}

		});

		contentContainer.startAnimation(outAnimation);
	}

	public void dismissImmediately() {
		decorView.removeView(rootView);
		isShowing = false;
		isDismissing = false;
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}
	}
	
	public Animation createInAnimation() {
		int res = AnimationStyles.getAnimationRes(gravity, true);
		return AnimationUtils.loadAnimation(context, res);
	}

	public Animation createOutAnimation() {
		int res = AnimationStyles.getAnimationRes(gravity, false);
		return AnimationUtils.loadAnimation(context, res);
	}
	
	/**
	 * Searches only inside the content container, not the whole root view.
	 */
	public View findViewById(int id) {
		return contentContainer.findViewById(id);
	}
	
	private final OnTouchListener onTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				dismiss();
			}
			return false;
		}
	};
	
}

/*
 * Shows a prize image in a dialog and, when the image is tapped, closes the dialog and opens the
 * prize's URL. The constructor inflates the layout and wires the close button. show() sizes the
 * window, loads the image through Fresco and installs the image click handler. That handler picks
 * a destination from the prize's open mode and from the kind of context the dialog was created
 * with.
 */
package com.elrotro.mgarden.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elrotro.mgarden.bean.PrizeBean;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.h5.H5WebView;
import com.elrotro.story.huawei.R;

public class PrizeDialog extends Dialog {
    private final SimpleDraweeView bgImage;
    private PrizeBean prize;

    /**
     * The prize is kept for show(), which reads its image URL and, on a tap, its URL and open
     * mode.
     */
    public PrizeDialog(final Context context, PrizeBean prize) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_prize);
        this.prize = prize;
        bgImage = (SimpleDraweeView) findViewById(R.id.bg);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // Both sides are fractions of the screen's shorter side, so the size is the same in
        // portrait and landscape: a 1080x1920 screen gives 864 by 648 pixels.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        int shortSide = Math.min(getContext().getResources().getDisplayMetrics().widthPixels,
                getContext().getResources().getDisplayMetrics().heightPixels);

        params.width = (int) (shortSide * 0.8f);
        params.height = (int) (shortSide * 0.6f);
        getWindow().setAttributes(params);

        // Animated images start playing as soon as they load.
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(prize.getImgUrl())
                .setAutoPlayAnimations(true)
                .build();
        bgImage.setController(controller);

        super.show();
        // The listener is installed on every show and replaces the one set before.
        bgImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is already dismissed here, so a missing prize or an unexpected
                // context only closes it.
                if (prize == null || !(getContext() instanceof ContextThemeWrapper)) {
                    return;
                }
                // The themed Dialog constructor wraps the caller's context, so the base context is
                // the one passed to this dialog's constructor.
                Context context = ((ContextThemeWrapper) getContext()).getBaseContext();
                // Open modes 0 and 2 stay inside the app; any other mode hands the URL to the
                // system with ACTION_VIEW.
                if (prize.getOpenMode() == 0 || 2 == prize.getOpenMode()) {
                    if (context instanceof Activity) {
                        // When the dialog sits over an H5WebView, the URL loads in that page
                        // instead of opening a new screen.
                        if (context instanceof H5WebView) {
                            ((H5WebView) context).loadUrl(prize.getUrl());
                        } else {
                            CourseCenterActivity.launcher((Activity) context, prize.getUrl(), CourseCenterActivity.class);
                        }

                    } else {
                        Intent i = new Intent(context, CourseCenterActivity.class);
                        i.putExtra("url", prize.getUrl());
                        // Starting an activity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    }
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(prize.getUrl()));
                    if (!(context instanceof Activity)) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(i);

                }
            }
        });
    }
}

package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.ui.h5.H5WebView;

/**
 * The share page a game activity opens over the game: no back button and no pull to refresh.
 */
public class ShareDialogActivity extends H5WebView {
}

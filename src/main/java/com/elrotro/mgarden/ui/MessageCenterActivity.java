package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.ui.h5.H5WebView;

/**
 * The in-app page for the web pages the game opens (news, coupons, offers), with the user's
 * parameters on its url.
 */
public class MessageCenterActivity extends H5WebView {
}

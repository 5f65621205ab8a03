/*
 * Fetches the user's extra home-screen menus from the server and downloads each menu's icon,
 * handing back only the menus whose icon arrived. loadMenus answers through its MenuCallback. A
 * countdown over the icon downloads decides when the list is complete and then posts it to the
 * render thread with Gdx.app.postRunnable.
 */
package com.elrotro.mgarden.utils.classdata;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.data.MenuResponse;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The extra menu icons of the home screen. Observers hear when the menus should be loaded again.
 */
public class MenuManager extends java.util.Observable {
    public interface MenuCallback {
        void onMenus(Array<MenuResponse.Menu> menus);
    }

    private static final MenuManager instance = new MenuManager();

    public static MenuManager getInstance() {
        return instance;
    }

    /** Calls back on the render thread with the menus whose icons are downloaded. */
    public void loadMenus(final MenuCallback callback, String uid) {
        NetClient.doPostBackground("myt_market/menuAction_getMenus.do", AppState.userParams(uid),
                new NetClient.ResultCallback<MenuResponse>() {
                    @Override
                    public void success(MenuResponse result) {
                        final Array<MenuResponse.Menu> menus = new Array<MenuResponse.Menu>();
                        if (result.getList() == null || result.getList().isEmpty()) {
                            callback.onMenus(menus);
                            return;
                        }
                        // Holds one count per menu, and each download result, with or without a
                        // path, takes one off. Provided every download reports once, the callback
                        // fires once after the last result, with an empty list if every icon
                        // failed.
                        final AtomicInteger pending = new AtomicInteger(result.getList().size());
                        for (final MenuResponse.Menu menu : result.getList()) {
                            AppState.downloadImage(menu.getIcon_url(), new AppState.ImageCallback() {
                                @Override
                                public void onImage(String localPath) {
                                    // Download results may arrive on different threads, so
                                    // additions to the shared Array are locked. Menus join in the
                                    // order their downloads report, not in server order.
                                    synchronized (menus) {
                                        if (localPath != null) {
                                            menu.setIconSavePath(localPath);
                                            // A null path means the icon was not saved, and that
                                            // menu is dropped.
                                            menus.add(menu);
                                        }
                                    }
                                    if (pending.decrementAndGet() == 0) {
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onMenus(menus);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void fail(NetResult t) {
                        // A failed request gives the same empty list as a reply with no menus.
                        callback.onMenus(new Array<MenuResponse.Menu>());
                    }
                });
    }
}

/* Stand-in for ShareSDK (not served by any registry): a share is handed to the platform's app and completes through the listener when the phone has that app (an error otherwise), called from a thread of the SDK's own as the callers expect (they move UI work to the main thread); authorisation answers not authorised. */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;

import com.mob.MobSDK;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public abstract String getName();

    /** The package of the platform's app. */
    protected abstract String appPackage();

    public PlatformDb getDb() {
        return db;
    }

    /** Nobody is authorised here. */
    public boolean isAuthValid() {
        return false;
    }

    /** Forgets the stored account: there is none. */
    public void removeAccount(boolean removeCookie) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Hands the share to the platform's app; it completes when the phone has that app, else it is an error. */
    public void share(final ShareParams params) {
        Context context = MobSDK.getContext();
        Intent send = new Intent(Intent.ACTION_SEND).setPackage(appPackage()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final boolean installed = context.getPackageManager().resolveActivity(send, 0) != null;
        if (installed) {
            context.startActivity(send);
        }
        // The share ends in onComplete or onError at once and never in onCancel, where ShareSDK
        // calls onCancel when the user backs out of the share in the platform's app.
        post(new Runnable() {
            @Override
            public void run() {
                if (!installed) {
                    listener.onError(Platform.this, ACTION_SHARE, new IllegalStateException(getName() + " is not installed"));
                    return;
                }
                HashMap<String, Object> result = new HashMap<>(params.toMap());
                result.put("platform", getName());
                listener.onComplete(Platform.this, ACTION_SHARE, result);
            }
        });
    }

    public void showUser(String account) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException(getName() + " not authorised"));
            }
        });
    }

    private void post(Runnable action) {
        if (listener != null) {
            new Thread(action, "ShareSDK").start();
        }
    }

    public static class ShareParams {
        private final HashMap<String, Object> params;

        public ShareParams() {
            this(new HashMap<String, Object>());
        }

        public ShareParams(HashMap<String, Object> params) {
            this.params = new HashMap<>(params);
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setImageArray(String[] imageArray) {
            params.put("imageArray", imageArray);
        }

        public void setSiteUrl(String siteUrl) {
            params.put("siteUrl", siteUrl);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }

        public int getShareType() {
            Object type = params.get("shareType");
            return type instanceof Number ? ((Number) type).intValue() : 0;
        }

        public String getSiteUrl() {
            return (String) params.get("siteUrl");
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public HashMap<String, Object> toMap() {
            return params;
        }
    }
}

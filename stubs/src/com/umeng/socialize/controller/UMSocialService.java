// Stand-in for the social share/sign-in SDK (com.umeng.socialize): no platform is reached. A
// sign-in is cancelled (UMAuthListener.onCancel) and a share is not sent (SnsPostListener.onComplete
// with a code other than 200), unless a test has called setNextSignIn / setNextShareSent first.
// Listeners are called at once on the caller's thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

public class UMSocialService {

    private static final int SENT = 200;
    private static final int NOT_SENT = 40000;
    private static final int NO_PROFILE = -1;

    private static Bundle nextAuth;
    private static Map<String, Object> nextProfile;
    private static boolean nextShareSent;

    private final SocializeConfig config = new SocializeConfig();
    /**
     * These four fields are only stored and are never read: postShare sends nothing. The SDK
     * builds the share it sends from this title, content, URL and image.
     */
    private String shareTitle;
    private String shareContent;
    private String targetUrl;
    private String shareImage;

    UMSocialService() {
    }

    /**
     * For tests: the next doOauthVerify completes with auth (keys as the platform gives them, e.g.
     * uid, openid, access_token, access_key, expires_in), and the getPlatformInfo after it answers
     * 200 with profile. Each is used once.
     */
    public static synchronized void setNextSignIn(Bundle auth, Map<String, Object> profile) {
        nextAuth = auth;
        nextProfile = profile;
    }

    /** For tests: the next postShare completes with code 200 (sent). Used once. */
    public static synchronized void setNextShareSent() {
        nextShareSent = true;
    }

    public void setShareTitle(String title) {
        shareTitle = title;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setTargetUrl(String url) {
        targetUrl = url;
    }

    public void setShareImage(String imageUrl) {
        shareImage = imageUrl;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        boolean sent;
        synchronized (UMSocialService.class) {
            sent = nextShareSent;
            nextShareSent = false;
        }
        if (listener != null) {
            listener.onStart();
            listener.onComplete(platform, sent ? SENT : NOT_SENT, new SocializeEntity());
        }
    }

    /**
     * onError is never called here. The SDK reports a failed sign-in through onError, but this
     * stub turns every sign-in not set up by setNextSignIn into onCancel.
     */
    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        Bundle auth;
        synchronized (UMSocialService.class) {
            auth = nextAuth;
            nextAuth = null;
        }
        if (listener != null) {
            listener.onStart(platform);
            if (auth != null) {
                listener.onComplete(auth, platform);
            } else {
                listener.onCancel(platform);
            }
        }
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        Map<String, Object> profile;
        synchronized (UMSocialService.class) {
            profile = nextProfile;
            nextProfile = null;
        }
        if (listener != null) {
            listener.onStart();
            if (profile != null) {
                listener.onComplete(SENT, profile);
            } else {
                listener.onComplete(NO_PROFILE, null);
            }
        }
    }
}

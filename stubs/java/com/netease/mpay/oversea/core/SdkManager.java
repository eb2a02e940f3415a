/*
 * Stand-in for the MPay SDK core's manager: the host initialises it with its context, and the
 * plug-ins read that context back from the session.
 */
package com.netease.mpay.oversea.core;

import android.content.Context;

public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();

    private Session session;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        session = new Session(context.getApplicationContext());
    }

    public Session getSession() {
        return session;
    }

    public static class Session {
        private final Context context;

        Session(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}

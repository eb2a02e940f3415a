// Stand-in for the UniSDK manager (outside code, the host of channel plug-ins): init creates the
// channel plug-in named by its class, and getInst hands it to the game and to the SDK's own parts.
package com.netease.ntunisdk.base;

import android.content.Context;

public class SdkMgr {
    private static SdkBase inst;

    public static SdkBase init(Context ctx, String channelClass) {
        try {
            inst = (SdkBase) Class.forName(channelClass).getConstructor(Context.class).newInstance(ctx);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no channel " + channelClass, e);
        }
        return inst;
    }

    public static SdkBase getInst() {
        return inst;
    }
}

// Stand-in for the UniSDK base (outside code): how a channel's product details reach the game.
package com.netease.ntunisdk.base;

import java.util.List;

public interface OnQuerySkuDetailsListener {
    void querySkuDetailsFinished(List<SkuDetailsInfo> list);
}

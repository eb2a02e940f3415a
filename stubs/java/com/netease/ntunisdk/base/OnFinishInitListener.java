// Stand-in for the UniSDK base (outside code): how a channel's init result reaches the game.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}

// Stand-in for the UniSDK base (outside code): how a channel's login result reaches the game.
package com.netease.ntunisdk.base;

public interface OnLoginDoneListener {
    void loginDone(int code);
}

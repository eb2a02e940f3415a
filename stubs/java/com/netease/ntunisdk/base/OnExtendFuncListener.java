// Stand-in for the UniSDK base (outside code): how a channel's extendFuncCall JSON reaches the game.
package com.netease.ntunisdk.base;

public interface OnExtendFuncListener {
    void onExtendFuncCall(String json);
}

// Stand-in for the UniSDK base (outside code): how a channel's order results reach the game.
package com.netease.ntunisdk.base;

public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo order);
}

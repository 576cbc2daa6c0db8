package com.fenretro.xzjs.bean;

/**
 * The kinds of "receiveMessage" broadcast; KEY_MESSAGE_TYPE holds the ordinal.
 */
public enum MessageType {
    TEMPERATURE, BATTERY, DISCONNECT
}

package com.fenretro.xzjs.util.eventbus;

/**
 * One event on EventBus: what happened (code) and what it carries (data).
 */
public class EventBusEvent {

    private int code;
    private Object data;

    public EventBusEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}

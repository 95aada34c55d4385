package com.ralbelor.model.event;

/**
 * An app-wide EventBus message (e.g. "logout"), delivered to onEvent(MessageEvent).
 */
public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}

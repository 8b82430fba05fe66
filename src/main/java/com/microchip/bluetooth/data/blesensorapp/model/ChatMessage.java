package com.microchip.bluetooth.data.blesensorapp.model;

/**
 * One chat line: its text and whether the phone sent it (true) or received it (false).
 */
public class ChatMessage {

    private final String message;
    private final boolean sent;

    public ChatMessage(String message, boolean sent) {
        this.message = message;
        this.sent = sent;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSent() {
        return sent;
    }
}

package com.microchip.adapters.SerialPort;

/**
 * One line of the serial port chat: its text and whether the phone sent it.
 */
public class MessageModel {

    private String mMessage;
    private boolean mSent;

    public MessageModel(String message, boolean sent) {
        this.mMessage = message;
        this.mSent = sent;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSent() {
        return mSent;
    }
}

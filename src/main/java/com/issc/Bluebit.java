package com.issc;

/**
 * Settings of the BM70/BM78 boards' flow. BleUartMainActivity records which of the two boards was
 * picked; BluetoothConfig.board_id is the PIC32CXBZ flow's own field.
 */
public class Bluebit {
    public static int board_id;
}

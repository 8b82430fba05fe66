package com.issc.ui;

import com.microchip.ui.ScanPageActivity;

/**
 * The BM70/BM78 boards' screen. The boards talk the same transparent UART, so the screen is the
 * scan page, which connects and opens the transparent tab screen; the picked board comes in the
 * "board" extra.
 */
public class ActivityMain extends ScanPageActivity {
}

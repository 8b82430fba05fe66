package com.microchip;

import java.util.UUID;

/**
 * Settings of the BLE UART tool shared by its screens: the board, the link and the GATT layout.
 */
public class BluetoothConfig {
	/** The board picked on the first screen (70: PIC32CXBZ/BM70). */
	public static int board_id = 70;
	/** The ATT MTU of the current connection (23 until one is negotiated). */
	public static int mtu = 23;
	/** The number of chunks of the transfer under way. */
	public static int toatal_transactions = 0;
	/** When true, the transfer loops skip their per-chunk log lines. */
	public static boolean isLogPerfMode = false;

	// Transparent UART service (TRP)
	public static final UUID SERVICE_ISSC_PROPRIETARY = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static final UUID CHR_ISSC_TRANS_TX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	public static final UUID CHR_ISSC_TRANS_RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	public static final UUID CHR_ISSC_TRANS_CTRL = UUID.fromString("49535343-4C8A-39B3-2F49-511CFF073B7E");
	public static final UUID DES_CLIENT_CHR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Not given by the boards' code in this tree: values of this app's own, distinct from the ones above.
	public static final UUID SERVICE_ISSC_AIR_PATCH_SERVICE = UUID.fromString("49535343-0000-4000-8000-0000000000a0");
	public static final UUID CHR_AIR_PATCH = UUID.fromString("49535343-0000-4000-8000-0000000000a1");
	// Transparent credit-based (L2CAP CoC) profile, TRCBP: service, PSM characteristic, control point
	public static final UUID MCHP_TRCBP_SERVICE = UUID.fromString("49535343-0000-4000-8000-0000000000b0");
	public static final UUID MCHP_TRCBP_CHAR = UUID.fromString("49535343-0000-4000-8000-0000000000b1");
	public static final UUID MCHP_TRCBP_CTRL = UUID.fromString("49535343-0000-4000-8000-0000000000b2");
}

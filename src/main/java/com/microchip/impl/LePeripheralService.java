/*
 * Hosts a Bluetooth LE GATT server that exposes one UART-style service with three characteristics:
 * notify-only uplink data (TX), write-without-response downlink data (RX), and a control
 * characteristic that both takes writes and sends notifications. Clients bind through LocalBinder,
 * call CreateGattServiceTable to open the server, then use TransmitData, the credit methods and
 * BleUartSetMode. Platform events arrive in GattServerCallback, which updates the shared credit
 * counters, completion flags and mode-setting step before forwarding each event through
 * TheCallback to every registered listener. Each notification clears a completion flag before
 * sending, and onNotificationSent sets it again and drives any pending mode-setting step.
 */
package com.microchip.impl;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.microchip.util.HexTool;
import com.microchip.util.Log;
import com.microchip.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class LePeripheralService extends Service {
	/**
	 * Service UUID and the three characteristic UUIDs used to build the table in
	 * CreateGattServiceTable and to route writes in CreditFlowControlHandler and
	 * BleUartCommandHandler.
	 */
	public static UUID MCHP_BLE_UART_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static UUID MCHP_BLE_UART_TX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	public static UUID MCHP_BLE_UART_RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	public static UUID MCHP_BLE_UART_CONTROL  = UUID.fromString("49535343-4C8A-39B3-2F49-511CFF073B7E");
	/**
	 * The standard Client Characteristic Configuration descriptor UUID, added to TX and control so
	 * a client can enable their notifications.
	 */
	public static UUID CLIENT_CONFIG= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Largest payload per notification, 20 until onMtuChanged sets it to the MTU minus 3, capped
	 * at 244.
	 */
	public int MAX_MTU_DATA_SIZE = 20;
	/**
	 * Mode last chosen by BleUartSetMode or by a control command; onNotificationSent replays it to
	 * continue the mode-setting chain.
	 */
	LeService.Modes current_MODE;

	private BluetoothGattServer mBluetoothGattServer;
	private BluetoothGattCharacteristic mBleUARTTxChar;
	private BluetoothGattCharacteristic mBleUARTControlChar;
	private BluetoothDevice mDevice;
	private BluetoothManager mBluetoothManager;

	/**
	 * First byte of control writes that CreditFlowControlHandler recognises: 0x14 enables downlink
	 * credits and 0x15 carries an uplink credit count.
	 */
	private final byte tdd_credit_enable = 0x14;
	private final byte tud_credit_enable = 0x15;
	/**
	 * Downlink credits left: each RX write takes one, and it is refilled to max_tdd_credit when
	 * the client enables downlink credits or SendDownlinkCredit runs.
	 */
	public int tdd_credit = 10;
	/**
	 * Uplink credit granted by the client's last 0x15 write; CanSendData allows sends while
	 * tx_count is below it.
	 */
	public int tud_credit = 0;
	/**
	 * Set when a new uplink credit arrives; CanSendData answers false once and clears it.
	 */
	public boolean tud_credit_update = false;
	/**
	 * Zero means the client never enabled uplink credits, so CanSendData always allows sending and
	 * TransmitData does not count sends.
	 */
	private int max_tud_credit = 0;
	public int max_tdd_credit = 10;
	/**
	 * RX writes received since the last downlink credit was sent; CheckDownLinkCredit compares it
	 * with 13 and SendDownlinkCredit resets it.
	 */
	public int rx_count = 0;
	public int tx_count = 0;
	/**
	 * Current step of the BleUartSetMode chain, 0 when no chain is running and up to 4 for
	 * checksum mode.
	 */
	private int Init_state = 0;
	/**
	 * File size kept from the first checksum-mode call so the later steps, replayed from
	 * onNotificationSent, can send it.
	 */
	private int mFileSize = 0;
	/**
	 * -128 is byte 0x80, the first byte of every vendor command built or parsed here.
	 */
	private final byte VendorOpCode = -128;
	/**
	 * Both flags are true while no notification of that kind is waiting for onNotificationSent;
	 * callers poll them via CreditNotificationComplete and DataNotificationComplete.
	 */
	private boolean CreditNotifyComplete = true;
	private boolean DataNotifyComplete = true;


	private BluetoothGattServerCallback mLeCallback;
	/**
	 * Lets in-process clients that bind the service call its public methods directly.
	 */
	public class LocalBinder extends Binder {
	        public LePeripheralService getService() {
	            return LePeripheralService.this;
	        }
    };

    /**
     * Cleared when the adapter turns off; TransmitData, DataTransmissionEnd and BleUartSetMode do
     * nothing while it is false.
     */
    public boolean btStateOn = true;

    /**
     * Register ACTION_STATE_CHANGED intent to get BT state.
     */
    private final BroadcastReceiver BluetoothReceiver = new BroadcastReceiver() {
        // Only the fully-off state changes anything: btStateOn is cleared and listeners get a
        // connection change whose status and new state are both STATE_OFF, with the last connected
        // device. Turning on only sets btStateOn again; bond changes are only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				-1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("BT state: Off");
                        btStateOn = false;
                        mCallback.onConnectionStateChange(
                        mDevice,
                        BluetoothAdapter.STATE_OFF,
                        BluetoothAdapter.STATE_OFF);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("BT state: Turning Off");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("BT state: On");
                        btStateOn = true;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("BT state: Turning On");
                        break;
                }
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                final int state_ = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if(state_ == BluetoothDevice.BOND_BONDING){
                    Log.d("BOND_STATE_CHANGED. Bonding");
                }else if(state_ == BluetoothDevice.BOND_BONDED){
                    Log.d("BOND_STATE_CHANGED. Bonded");
                }else if(state_ == BluetoothDevice.BOND_NONE){
                    Log.d("BOND_STATE_CHANGED. Bond_None");
                }
            }
        }
    };

	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new LocalBinder();
		mLock = new Object();
		mListeners = new ArrayList<GattServer.Listener>();
		mCallback = new TheCallback();
                mLeCallback = new GattServerCallback();
		Log.d("Ble Peripheral Le service onCreate");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(BluetoothReceiver, intentFilter);
	}
        @Override
        public void onDestroy() {
		Log.d("Ble Peripheral Le service onDestroy");
		if(mBluetoothGattServer != null){
			mBluetoothGattServer.close();
		}
		mBluetoothGattServer = null;
		unregisterReceiver(BluetoothReceiver);
		super.onDestroy();
        }

	/**
	 * Relies on CreateGattServiceTable having opened the server. On Android 12 and later it does
	 * nothing without BLUETOOTH_CONNECT; autoConnect is false, so the connection is attempted
	 * directly rather than waiting for the device to appear.
	 */
	public void Connect(BluetoothDevice device){
		Log.d("Bluetooth Gatt Server: createConnection");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if(checkBlePermission()){
                                mBluetoothGattServer.connect(device, false);
                        }
                }else{
                       mBluetoothGattServer.connect(device, false);
                }
	}

	/**
	 * Does nothing when no server is open, or on Android 12 and later without BLUETOOTH_CONNECT.
	 */
	public void CancelConnection(BluetoothDevice device){
                if(mBluetoothGattServer != null){
                        Log.d("Bluetooth Gatt Server: cancelConnection");
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                                if(checkBlePermission()){
                                        mBluetoothGattServer.cancelConnection(device);
                                }
                        }else{
                                mBluetoothGattServer.cancelConnection(device);
                        }
                }
	}

        /**
         * Runtime check of BLUETOOTH_CONNECT, consulted before each server or device call on
         * Android 12 and later.
         */
        private boolean checkBlePermission(){
                 if(checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                         return true;
                 }else{
                         return false;
                 }
        }

        /**
         * Opens the GATT server with GattServerCallback and adds the UART service. On Android 12
         * and later without BLUETOOTH_CONNECT no server is opened, so nothing is added. isSecured
         * only changes permissions: the CCCD descriptors, and the control characteristic, gain
         * encrypted-write permission. The platform reports the result of addService through
         * onServiceAdded.
         */
        public void CreateGattServiceTable(BluetoothManager Blemanager, Context mContext, boolean isSecured) {
                BluetoothGattService BleUARTService = null;
                Log.d("CreateGattServiceTable");
                mBluetoothManager = Blemanager;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if(checkBlePermission()){
                                Log.d("BLUETOOTH CONNECT: permission granted");
                                Log.d("Open Gatt Server");
                                mBluetoothGattServer = mBluetoothManager.openGattServer(this, mLeCallback);
                        }
                }else{
                        mBluetoothGattServer = mBluetoothManager.openGattServer(this, mLeCallback);
                }

                if (mBluetoothGattServer != null) {
                        Log.d("Success");
                        BleUARTService = new BluetoothGattService(MCHP_BLE_UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			if(isSecured)
                                Log.d("Secured connection...");

                        //UUID for uplink data
                        int transactParams = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			if(isSecured) {
                                transactParams |= BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED;
                                mBleUARTTxChar = new BluetoothGattCharacteristic(
                                MCHP_BLE_UART_TX,
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                transactParams);
				BluetoothGattDescriptor rxDesc = new BluetoothGattDescriptor(
				CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ
				| BluetoothGattDescriptor.PERMISSION_WRITE
				| BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);
				mBleUARTTxChar.addDescriptor(rxDesc);
			}
			else {
				mBleUARTTxChar = new BluetoothGattCharacteristic(
				MCHP_BLE_UART_TX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				transactParams);
                                BluetoothGattDescriptor rxDesc = new BluetoothGattDescriptor(
                                        CLIENT_CONFIG,
                                        BluetoothGattDescriptor.PERMISSION_READ
                                        | BluetoothGattDescriptor.PERMISSION_WRITE);
                                mBleUARTTxChar.addDescriptor(rxDesc);
			  }
                          //UUID for downlink data
                          BluetoothGattCharacteristic mBleUARTRxChar = new BluetoothGattCharacteristic(
                                 MCHP_BLE_UART_RX,
                                 BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                                 BluetoothGattCharacteristic.PERMISSION_WRITE);

                          //UUID for TCP
                          transactParams = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
                          int permission = BluetoothGattCharacteristic.PERMISSION_WRITE;
			  if(isSecured) {
                               permission |= BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED;
                               mBleUARTControlChar = new BluetoothGattCharacteristic(
                               MCHP_BLE_UART_CONTROL,
                               transactParams,
                               permission);
			       BluetoothGattDescriptor uartDesc = new BluetoothGattDescriptor(
                               CLIENT_CONFIG,
                               BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED);
                               mBleUARTControlChar.addDescriptor(uartDesc);
			 }
			 else
			 {
                               mBleUARTControlChar = new BluetoothGattCharacteristic(
                               MCHP_BLE_UART_CONTROL,
                               transactParams,
                               permission);
                               BluetoothGattDescriptor uartDesc = new BluetoothGattDescriptor(
                               CLIENT_CONFIG,
                               BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                               mBleUARTControlChar.addDescriptor(uartDesc);
			}

			// The characteristics must be attached before addService; the service is published as
			// it stands at that call.
			BleUARTService.addCharacteristic(mBleUARTTxChar);				
	                BleUARTService.addCharacteristic(mBleUARTRxChar);
                        BleUARTService.addCharacteristic(mBleUARTControlChar);
			mBluetoothGattServer.addService(BleUARTService);
                        Log.d("Create GATT table:done");
		}
	}

	/**
	 * Returns the GATT profile state of the device, or -1 on Android 12 and later without
	 * BLUETOOTH_CONNECT.
	 */
	public int getConnectionState(BluetoothDevice off_device){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if(checkBlePermission()){
                                return mBluetoothManager.getConnectionState(off_device, BluetoothGatt.GATT);                        }else{
                                return -1;
                        }
                }else{
	                return mBluetoothManager.getConnectionState(off_device, BluetoothGatt.GATT);
                }
	}

	/**
	 * Does nothing when no server is open or, on Android 12 and later, without BLUETOOTH_CONNECT.
	 */
	public void GattServerSendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
               if(mBluetoothGattServer == null){
                      Log.d("GattServerSendResponse error");
                      return;
               }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if(checkBlePermission()){
				mBluetoothGattServer.sendResponse(device, requestId, status, offset, value);
			}
		}else{
			mBluetoothGattServer.sendResponse(device, requestId, status, offset, value);
		}
	}

	/**
	 * Synchronized so concurrent sends do not interleave. Android 13 and later pass the value with
	 * the call and get a status code; older versions must store it in the characteristic first.
	 * confirm is false, so a notification, not an indication, is sent. A refused send sets
	 * CreditNotifyComplete back to true so a caller polling it after SendDownlinkCredit does not
	 * wait for an onNotificationSent that will not come.
	 */
	public synchronized void ControlCharSendNotification(BluetoothDevice device, byte[] data){
		if (mBleUARTControlChar != null) {
               		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                 		if(checkBlePermission()){
                 			if(mBluetoothGattServer.notifyCharacteristicChanged(device , mBleUARTControlChar, false, data) != BluetoothStatusCodes.SUCCESS){
                 				Log.d("ControlCharSendNotification failed.");
                 				CreditNotifyComplete = true;
               	        		}
				}
			}else{
				mBleUARTControlChar.setValue(data);
				if(!mBluetoothGattServer.notifyCharacteristicChanged(device, mBleUARTControlChar, false)){
					Log.d("ControlCharSendNotification failed.");
					CreditNotifyComplete = true;
				}
			}
		}
	}

	/**
	 * Reads the bond state of the device saved on the last connection, so it needs a connection
	 * first. On Android 12 and later without BLUETOOTH_CONNECT it reports BOND_NONE.
	 */
	public int GetBondState() {
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
       	       	       if(checkBlePermission()){
			      Log.d("GetBondState. permission granted");
			      return mDevice.getBondState();
		       }
		       else
			      return BluetoothDevice.BOND_NONE;
                }else{
	               return mDevice.getBondState();
                }
	}

	public boolean CreditNotificationComplete() {
		return CreditNotifyComplete;
	}

	public boolean DataNotificationComplete(){
                return DataNotifyComplete;
	}

	/**
	 * True only for a two-byte value whose first byte is the uplink-credit opcode, for example
	 * {0x15, 0x08}.
	 */
	public boolean ReceiveUplinkCredit(byte[] val){
		return (val.length == 2) && (val[0] == tud_credit_enable);
	}

	/**
	 * Runs for every characteristic write before listeners see it, so they read updated counters.
	 * On the control characteristic a single byte 0x14 gets a five-byte notification that echoes
	 * the opcode and refills downlink credits. A pair {0x15, n} sets the uplink credit to n as an
	 * unsigned value, so 0xC8 gives 200; the first pair also fixes max_tud_credit, and later pairs
	 * reset tx_count. On RX each write takes one downlink credit, stopping at zero, and is counted
	 * in rx_count.
	 */
	private void CreditFlowControlHandler(BluetoothDevice device, BluetoothGattCharacteristic c, byte[] val){
                if (c.getUuid().equals(MCHP_BLE_UART_CONTROL)){
                        if ((val.length == 1) && (val[0] == tdd_credit_enable)){
			        ByteBuffer bb = Util.prepareOutputBuffer(5);
				bb.put((byte)0x00);
				bb.put(val[0]);
				bb.put((byte)0x00);
				bb.put((byte)0xF7);
				bb.put((byte)0x10);
				tdd_credit = max_tdd_credit;
				byte [] v = bb.array();
				Log.d("Downlink_credit_flow_control_enable. value = " + Util.BytesToHex(v));
				ControlCharSendNotification(device, v);

			}

                        if ((val.length == 2) && (val[0] == tud_credit_enable)){
				tud_credit_update = true;
				// A first credit of zero leaves max_tud_credit at zero, so uplink credit control
				// stays off and the next pair is treated as the first again.
				if(max_tud_credit == 0){
					max_tud_credit = val[1] & 0xFF;
					Log.d("Uplink_credit_flow_control_enable.");
					Log.d("Max TUD credit = " + max_tud_credit);
					tud_credit = val[1] & 0xFF; // Initial.
				}else{
					tud_credit = val[1] & 0xFF;
					tx_count = 0;
					Log.d("Update tud_credit = " + tud_credit);
				}
                        }
		 }else if(c.getUuid().equals(MCHP_BLE_UART_RX)){
		 	if(tdd_credit > 0){
                                if(tdd_credit >= 1){
                                   tdd_credit -= 1;
                                }else{
					Log.d("tdd credit error. credit = "+ tdd_credit);
                                }
			}
		 	if(max_tdd_credit != 0){
                                 rx_count++;
			}
		}
	}

	public int GetTddCredit(){
		return tdd_credit;
	}

	/**
	 * With uplink credits off, always true. Otherwise true while tx_count is below tud_credit and
	 * no update is pending; for example, credit 8 and tx_count 8 gives false. A pending update
	 * makes one call return false and clears the flag, so the next call uses the new credit with
	 * the tx_count the handler reset.
	 */
	public boolean CanSendData(){
		if(max_tud_credit == 0)
			return true;
		if((tx_count < tud_credit) && !tud_credit_update)
			return true;
		else
		{
		      if(tud_credit_update)
			tud_credit_update = false;
		      return false;
		}
	}

	/**
	 * Sends one uplink notification on TX; does nothing while Bluetooth is off or before the table
	 * exists. tx_count rises only for sends the stack accepted and only when uplink credits are
	 * on, keeping it in step with CanSendData.
	 */
	public void TransmitData(BluetoothDevice device, byte[] dat)
	{
                if(!btStateOn){
                        return;
                }                           
		if (mBleUARTTxChar != null) {
                	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                 		if(checkBlePermission()){
					// Cleared before the send; onNotificationSent, or a refused send, sets it again.
					DataNotifyComplete = false;
					if(mBluetoothGattServer.notifyCharacteristicChanged(device , mBleUARTTxChar, false, dat) != BluetoothStatusCodes.SUCCESS){
						Log.d("TransmitData failed!");
						DataNotifyComplete = true;
               	        		}
					else{
                                  		if(max_tud_credit != 0)	
                                      		   tx_count++;
                                        }
                                }
			}else{
				DataNotifyComplete = false;
				mBleUARTTxChar.setValue(dat);
				if(!mBluetoothGattServer.notifyCharacteristicChanged(device, mBleUARTTxChar, false)){
				  Log.d("TransmitData failed!");
				  DataNotifyComplete = true;
				}else{
                                  if(max_tud_credit != 0)
                                    tx_count++;
				}
			}
                }
	}

	/**
	 * True while fewer than 13 RX writes arrived since the last downlink credit was sent.
	 */
	public boolean CheckDownLinkCredit()
	{
		if(rx_count < 13)
			return true;
		else
			return false;
	}


	/**
	 * Notifies the last connected device on the control characteristic with a five-byte credit
	 * message, then refills downlink credits and restarts the RX count. The counters reset even if
	 * the send is refused.
	 */
	public void SendDownlinkCredit()
	{
		// onNotificationSent, or a refused send, sets this back to true.
		CreditNotifyComplete = false;
		ByteBuffer bb = Util.prepareOutputBuffer(5);
		bb.put((byte)0x00);
		bb.put(tdd_credit_enable); //Tdd_credit_enable opcode
		bb.put((byte)0x00);
		bb.put((byte)0xF7);
		bb.put((byte)0x0D);
		byte [] v = bb.array();
		Log.d("Notify tdd credit. 0x07.");
                ControlCharSendNotification(mDevice, v);
		rx_count = 0;
		tdd_credit = max_tdd_credit;
	}

        /**
         * Sends the three-byte vendor command 0x80 0x05 0x00 on the control characteristic to the
         * last connected device.
         */
        public void DataTransmissionEnd(){
                if(!btStateOn){
                        return;
                }

                Log.d("DataTransmissionEnd");
                ByteBuffer bb = Util.prepareOutputBuffer(3);
                bb.put(VendorOpCode);
                bb.put((byte)0x05); //data transmission param
                bb.put((byte)0x00);
                ControlCharSendNotification(mDevice, bb.array());
        }

        /**
         * Multi-step vendor command sequence driven by Init_state. Step 0 sends {0x80, mode byte,
         * flag}; only a true NotifyComplete advances the step, and each onNotificationSent then
         * calls back with current_MODE, mFileSize and true until a step resets Init_state to 0.
         * Traced: checksum sends 80 01 01, then 80 05 02 with the size, then 80 05 04 01, then 80
         * 05 01, then ends. Fixed pattern sends 80 03 01, 80 05 04 01, 80 05 01, then ends. UART
         * sends 80 04 01, 80 05 04 01, then ends. Loopback sends 80 08 01, then ends.
         */
        public void BleUartSetMode(LeService.Modes mode, int FileSize, boolean NotifyComplete){
		if(!btStateOn){
                        return;
                }

		// With NotifyComplete false the last byte is 0x00 and Init_state stays 0, so
		// onNotificationSent does not continue a chain.
		if(Init_state == 0){
			ByteBuffer bb = Util.prepareOutputBuffer(3);
			bb.put(VendorOpCode);
			if(mode == LeService.Modes.loopback){
				bb.put((byte)0x08);
				current_MODE = LeService.Modes.loopback;
                	        Log.d("Set reverse loopback mode");
        	        }else if(mode == LeService.Modes.fixed_pattern){
				bb.put((byte)0x03);
				current_MODE = LeService.Modes.fixed_pattern;
                                Log.d("Set fixed_pattern");
        	        }else if(mode == LeService.Modes.checksum){
				mFileSize = FileSize;
				bb.put((byte)0x01);
				current_MODE = LeService.Modes.checksum;
				Log.d("Set checksum mode");
			}else{
				bb.put((byte)0x04);
				current_MODE = LeService.Modes.UART;
				Log.d("Set uart mode");
			}
			if(NotifyComplete){
                                bb.put((byte)0x01);
				Init_state++;
			}
			else{
				bb.put((byte)0x00);
			}
			ControlCharSendNotification(mDevice, bb.array());
		}else if(Init_state == 1){
			// Loopback ends after its single command; the completion for that command is consumed
			// here rather than forwarded to listeners.
			if(mode == LeService.Modes.loopback){
				Init_state = 0;
				Log.d("Reverse loopback : command complete");
				return;
			}else if(mode == LeService.Modes.checksum){
				ByteBuffer bbc = Util.prepareOutputBuffer(7);
                                bbc.put(VendorOpCode);
                                bbc.put((byte)0x05);
				bbc.put((byte)0x02);
				// File size in four bytes, most significant first: 0x00012345 is sent as 00 01 23
				// 45.
				bbc.put((byte) ((FileSize >> 24) & 0xFF));
				bbc.put((byte) ((FileSize >> 16) & 0xFF));
                                bbc.put((byte) ((FileSize >> 8) & 0xFF));
				bbc.put((byte) (FileSize & 0xFF));
				Init_state++;
                                ControlCharSendNotification(mDevice, bbc.array());
			}else{
				ByteBuffer bbc = Util.prepareOutputBuffer(4);
                                bbc.put(VendorOpCode);
                                bbc.put((byte)0x05);
                                bbc.put((byte)0x04);
				bbc.put((byte)0x01);
				Init_state++;
                                ControlCharSendNotification(mDevice, bbc.array());
			}
		}else if(Init_state == 2){
			if((mode == LeService.Modes.fixed_pattern) || (mode == LeService.Modes.loopback)){
				ByteBuffer bbc = Util.prepareOutputBuffer(3);
                                bbc.put(VendorOpCode);
                                bbc.put((byte)0x05);
                                bbc.put((byte)0x01);
				Init_state++;
                                ControlCharSendNotification(mDevice, bbc.array());
			}else if(mode == LeService.Modes.UART){
				Init_state = 0;
			}else if(mode == LeService.Modes.checksum){
				ByteBuffer bbc = Util.prepareOutputBuffer(4);
                                bbc.put(VendorOpCode);
                                bbc.put((byte)0x05);
                                bbc.put((byte)0x04);
				bbc.put((byte)0x01);
				Init_state++;
                                ControlCharSendNotification(mDevice, bbc.array());
			}
		}else if(Init_state == 3){
			if((mode == LeService.Modes.fixed_pattern) || (mode == LeService.Modes.loopback))
			{
				Init_state = 0;
			}else if(mode == LeService.Modes.checksum){
				ByteBuffer bbc = Util.prepareOutputBuffer(3);
                                bbc.put(VendorOpCode);
                                bbc.put((byte)0x05);
                                bbc.put((byte)0x01);
				Init_state++;
                                ControlCharSendNotification(mDevice, bbc.array());
			}
		}else if(Init_state == 4){
			// Final checksum step; nothing is sent, so the chain stops and later completions reach
			// listeners again.
			Init_state = 0;
		}
	}

	/**
	 * Reads control writes that start with 0x80 and have more than one byte, matching the whole
	 * value as a hex string. Only 80 04 01 changes state, setting UART mode; other values are only
	 * logged.
	 */
	private void BleUartCommandHandler(BluetoothGattCharacteristic c, byte[] val) {
        	if (c.getUuid().equals(MCHP_BLE_UART_CONTROL)){
                	if ((val.length > 1) && (val[0] == VendorOpCode)) {
				String cmdStr = HexTool.byteArrayToHexString(val);
				if(cmdStr.equals("800401")){
					Log.d("Set default: UART mode");
					current_MODE = LeService.Modes.UART;
				}else if(cmdStr.equals("80050401")){
                                        Log.d("Data transmission path: TRP");
				}else if(cmdStr.equals("800501")){
					Log.d("Data transmission: Start");
				}else{
					Log.d("Control command = " + cmdStr);
				}
			}
		}
	}

/*
  * Listener
  *********************************************************************/
  private GattServer.Listener mCallback;
  /**
   * Shared registry of listeners. Each TheCallback method iterates over a copy of the list while
   * holding its lock, so a listener that adds or removes listeners during dispatch does not
   * disturb the loop.
   */
  private Object mLock;
  private List<GattServer.Listener> mListeners;
  /**
   * Fan-out target used by GattServerCallback and by the adapter-off path of the receiver: each
   * event is repeated to every listener in order of registration.
   */
  class TheCallback implements GattServer.Listener {
	@Override
	public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
	  synchronized (mListeners) {
	    for (GattServer.Listener listener : new ArrayList<>(mListeners))
	      listener.onConnectionStateChange(device, status, newState);
	  }
	}

	@Override
	public void onServiceAdded(int status, BluetoothGattService service) {
	  synchronized (mListeners) {
	    for (GattServer.Listener listener : new ArrayList<>(mListeners))
	      listener.onServiceAdded(status, service);
	  }
	}

	@Override
	public void onMtuChanged(BluetoothDevice device, int mtu) {
	  synchronized (mListeners) {
	    for (GattServer.Listener listener : new ArrayList<>(mListeners))
	      listener.onMtuChanged(device, mtu);
	  }
	}

	@Override
	public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
  	  synchronized (mListeners) {
		for (GattServer.Listener listener : new ArrayList<>(mListeners))
	                listener.onCharacteristicReadRequest(device, requestId, offset, characteristic);
	  }
	}

	@Override
	public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
	  synchronized (mListeners) {
	    for (GattServer.Listener listener : new ArrayList<>(mListeners))
	      listener.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
	  }
	}

	@Override
	public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
  	  synchronized (mListeners) {
    	    for (GattServer.Listener listener : new ArrayList<>(mListeners))
              listener.onDescriptorReadRequest(device, requestId, offset, descriptor);
          }
	}

	@Override
	public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
	  synchronized (mListeners) {
	    for (GattServer.Listener listener : new ArrayList<>(mListeners))
              listener.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
          }
	}

	@Override
	public void onNotificationSent(BluetoothDevice device, int status) {
	  synchronized (mListeners) {
	    for (GattServer.Listener listener : new ArrayList<>(mListeners))
	      listener.onNotificationSent(device, status);
	    }
	}
  }

  /**
   * Receives the platform's GATT server events, updates the service's own state, and forwards each
   * event through TheCallback.
   */
  class GattServerCallback extends BluetoothGattServerCallback{
  	@Override
  	public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
  		mCallback.onConnectionStateChange(device, status, newState);
		if (newState == BluetoothProfile.STATE_CONNECTED)
			mDevice = device;
		else if(newState == BluetoothProfile.STATE_DISCONNECTED){
		        if(mBluetoothGattServer != null){
                                mBluetoothGattServer.clearServices();
                                mBluetoothGattServer.close();
                                Log.d("[LePeripheralService] Bluetooth disconnected.Close Gatt Server");
			}
		}
				
		super.onConnectionStateChange( device, status, newState);
	}

	@Override
	public void onServiceAdded(int status, BluetoothGattService service){
		mCallback.onServiceAdded(status, service);
  		super.onServiceAdded(status, service);
	}

	/**
	 * The usable payload is the MTU minus 3 bytes of header, capped at 244: an MTU of 185 gives
	 * 182, and 247 or 517 both give 244.
	 */
	@Override
	public void onMtuChanged(BluetoothDevice device, int mtu){
		if(mtu > 247){
                        Log.d("mtu > 247. mtu = " + mtu);
			MAX_MTU_DATA_SIZE = 244;
		}else{
                        MAX_MTU_DATA_SIZE = mtu - 3;
                        Log.d("onMtuChanged, MAX_MTU_DATA_SIZE = " + MAX_MTU_DATA_SIZE);
		}
		mCallback.onMtuChanged(device, mtu);
		super.onMtuChanged(device, mtu);
	}

	@Override
  	public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic){
		super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
		mCallback.onCharacteristicReadRequest(device, requestId, offset, characteristic);
	}

	@Override
	public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value){
		super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

		if(responseNeeded){
			GattServerSendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
		}
		CreditFlowControlHandler(device, characteristic, value);
		mCallback.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

	}

	@Override
	public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor){
		super.onDescriptorReadRequest(device, requestId, offset, descriptor);
		mCallback.onDescriptorReadRequest(device, requestId, offset, descriptor);
                Log.d("onDescriptorReadRequest, uuid = " + descriptor.getUuid().toString());
		GattServerSendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
	}

	@Override
	public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value){
		super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
		mCallback.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

                Log.d("onDescriptorWriteRequest. uuid = " + descriptor.getUuid().toString());
		if (responseNeeded) {
                        Log.d("sendResponse");
			GattServerSendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			}

                if (value.length == 0)
                	return;

                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        if (descriptor.getCharacteristic().getUuid().compareTo(MCHP_BLE_UART_CONTROL) == 0) {
                       	  	Log.d("TCP CCCD enable.");
			}
                        else if (descriptor.getCharacteristic().getUuid().compareTo(MCHP_BLE_UART_TX) == 0){
				Log.d("(Transparent Uplink Data)TUD CCCD enable.");
			}
         	}
          }

	@Override
	public void onNotificationSent(BluetoothDevice device, int status){
		super.onNotificationSent(device, status);
                if(status != 0){
                        Log.d("Error. " + CreditNotifyComplete + DataNotifyComplete);
                }

		if(!CreditNotifyComplete)
			CreditNotifyComplete = true;
		if(!DataNotifyComplete)
			DataNotifyComplete = true;
		if(Init_state != 0){//continue the mode-setting command chain
			BleUartSetMode(current_MODE, mFileSize, true);
		}else
			mCallback.onNotificationSent(device, status);
	}
  }
  /**
   * The list is guarded by locking the list itself, here and in the callback fan-out in
   * TheCallback.
   */
  public void addListener(GattServer.Listener l) {
  synchronized (mListeners) {
        Log.d("addListener. " + l.toString() + " size=" + mListeners.size());
	mListeners.add(l);
      }
  }

  /**
   * Returns whether the listener was registered.
   */
  public boolean rmListener(GattServer.Listener l) {
  synchronized (mListeners) {
      Log.d("rmListener" + l.toString() + " size=" + mListeners.size());
	return mListeners.remove(l);
      }
  }

  @Override
  public IBinder onBind(Intent intent) {
	    return mBinder;
  }

  private IBinder mBinder;
}

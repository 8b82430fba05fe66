/*
 * Runs BluetoothChatService against Robolectric's shadow socket and records each Handler message
 * it posts, as what:arg1 plus the bytes for reads and writes. The test connects, writes, feeds
 * input and stops, checking the exact message sequence at each step.
 */
package com.microchip.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The LE credit-based channel as the UART screens use it: the messages their ChatHandler reads. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {
	private final List<String> messages = new ArrayList<>();
	/**
	 * Bound to the main looper, so messages are recorded only when the test idles it.
	 */
	private final Handler screen = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String s = msg.what + ":" + msg.arg1;
			// A read's text takes only the first arg1 bytes of its buffer, while a write's takes
			// the whole array.
			if (msg.what == BluetoothChatService.MESSAGE_READ) s += ":" + new String((byte[]) msg.obj, 0, msg.arg1);
			if (msg.what == BluetoothChatService.MESSAGE_WRITE) s += ":" + new String((byte[]) msg.obj);
			messages.add(s);
		}
	};

	private void await(String last) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, idling the main looper each time; if the message
		// never comes it returns quietly and the assertions after it fail.
		for (int i = 0; i < 500 && !messages.contains(last); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void opensTheChannelWritesAndReads() throws Exception {
		BluetoothDevice board = Board.device();
		BluetoothChatService chat = new BluetoothChatService(RuntimeEnvironment.getApplication(), screen, true);
		// The third argument is 0x80, that is 128.
		chat.connect(board, false, Integer.parseInt("80", 16));
		await("1:3");
		assertEquals(Arrays.asList("1:0", "1:2", "1:3"), messages);

		ShadowBluetoothSocket channel = Shadow.extract(chat.mSocket);
		chat.write("abc".getBytes());
		byte[] sent = new byte[3];
		assertEquals(3, channel.getOutputStreamSink().read(sent));
		assertArrayEquals("abc".getBytes(), sent);
		channel.getInputStreamFeeder().write("xyz".getBytes());
		channel.getInputStreamFeeder().flush();
		await("2:3:xyz");
		// The write shows up as 3:-1:abc and the fed bytes as 2:3:xyz, where arg1 is the count
		// read.
		assertEquals(Arrays.asList("1:0", "1:2", "1:3", "3:-1:abc", "2:3:xyz"), messages);

		chat.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1:0", messages.get(messages.size() - 1));
		chat.write("lost".getBytes());
		shadowOf(Looper.getMainLooper()).idle();
		// A write after stop posts nothing: the five earlier messages plus the final 1:0 make six.
		assertEquals(6, messages.size());
	}
}

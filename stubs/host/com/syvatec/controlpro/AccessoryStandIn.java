package com.syvatec.controlpro;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ControlPRO USB accessory, a device that is not here. It sits on the far end of
 * a loopback socket whose near end is handed to the app as the accessory's file descriptor, and
 * answers each 64-byte message ([0] command, [1] payload length, payload from [2]) from the state
 * below, which a run sets.
 */
public class AccessoryStandIn {

	static final int SIZE = 64;
	static final byte ERROR = 0x3C, BL_VERSION = (byte) 0xF0, BL_RUN_APP = (byte) 0xF3, BL_UNKNOWN = (byte) 0xF6;

	volatile boolean bootloaderMode;
	String productName = "ControlPRO CP5";
	byte[] firmware = { 1, 2, 0 };
	byte[] bootloader = { 1, 0, 2 };
	byte[] hardware = { 2, 1 };
	int carDip = 255, radioDip = 5, vehicleConfig = 255;

	/** Every connection stays referenced: a collected one would close a descriptor number that may be in use again. */
	private static final List<Object> connections = new ArrayList<Object>();

	/** The app's end of a fresh connection to this device. */
	public ParcelFileDescriptor open() {
		try {
			ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
			SocketChannel appEnd = SocketChannel.open(server.getLocalAddress());
			final SocketChannel deviceEnd = server.accept();
			server.close();
			Thread thread = new Thread(() -> serve(deviceEnd), "accessory stand-in");
			thread.setDaemon(true);
			thread.start();
			Field fd = appEnd.getClass().getDeclaredField("fd");
			fd.setAccessible(true);
			ParcelFileDescriptor descriptor = new ParcelFileDescriptor((FileDescriptor) fd.get(appEnd));
			connections.add(appEnd);
			connections.add(descriptor);
			return descriptor;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(SocketChannel channel) {
		ByteBuffer in = ByteBuffer.allocate(SIZE);
		try {
			while (true) {
				in.clear();
				while (in.hasRemaining()) {
					if (channel.read(in) < 0)
						return;
				}
				byte[] reply = answer(in.array()[0]);
				if (reply != null)
					channel.write(ByteBuffer.wrap(reply));
			}
		} catch (IOException e) {
			// the app closed its end
		}
	}

	/** The reply to a command, or null where the device sends none. */
	byte[] answer(byte command) {
		if (bootloaderMode) {
			if (command == BL_VERSION)
				return message(BL_VERSION, bootloader);
			if (command == BL_RUN_APP) {
				bootloaderMode = false;
				return null;
			}
			return message(BL_UNKNOWN, new byte[0]);
		}
		switch (command) {
		case 1:
			return message(2, productName.getBytes(StandardCharsets.US_ASCII));
		case 3:
			return message(4, firmware);
		case 5:
			return message(6, new byte[] { bootloader[0], bootloader[1], bootloader[2], hardware[0], hardware[1] });
		case 7:
			return message(8, new byte[] { (byte) vehicleConfig });
		case 33:
			return message(34, new byte[] { (byte) carDip, (byte) radioDip });
		default:
			return message(ERROR, new byte[0]);
		}
	}

	private static byte[] message(int command, byte[] payload) {
		byte[] out = new byte[SIZE];
		out[0] = (byte) command;
		out[1] = (byte) payload.length;
		System.arraycopy(payload, 0, out, 2, payload.length);
		return out;
	}
}

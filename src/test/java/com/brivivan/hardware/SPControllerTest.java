/*
 * Registers serial devices on bare port numbers and reaches the controller's private serialDevices
 * table by reflection to get each port's SerialConnection. The first test queues responses by hand
 * and expects getMsg to take only the one keyed by its message id. The second changes the device
 * table while the polling thread runs and expects the thread to survive.
 */
package com.brivivan.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The serial controller on ports with no device behind them: their connections stay registered,
 * so responses can be queued on them by hand.
 */
public class SPControllerTest {

	private static HardwareDeviceSP device(int serialPort) {
		Hardware hardware = new Hardware();
		hardware.setSerialPort(serialPort);
		return new HardwareDeviceSP(hardware);
	}

	@SuppressWarnings("unchecked")
	private static SerialConnection connection(SPController controller, int serialPort) throws Exception {
		// The field is found by name at runtime, so renaming serialDevices breaks this test when
		// it runs, not when it compiles.
		Field devices = SPController.class.getDeclaredField("serialDevices");
		devices.setAccessible(true);
		// The table is keyed by serial port number and gives null for a port that was never added.
		return ((Hashtable<Integer, SerialConnection>) devices.get(controller)).get(serialPort);
	}

	@Test
	public void getMsgReturnsTheResponseToItsMessageAndLeavesTheOthers() throws Exception {
		SPController controller = new SPController();
		HardwareDeviceSP device = device(200);
		controller.addSerialDevice(device);
		Hashtable<Object, HCMsg> responses = connection(controller, 200).getHCMsgLists().getRspList();
		HCMsg mine = new HCMsg(device, "MINE");
		mine.setMsgId(7);
		mine.setResponse("MINE OK\r\n");
		HCMsg other = new HCMsg(device, "unexpected");
		other.setResponse("OTHER\r\n");
		// Keys are Long values: the matching response is stored under its message id 7, and an
		// unrelated one under -1.
		responses.put(Long.valueOf(7), mine);
		responses.put(Long.valueOf(-1), other);

		// assertSame demands the very object that was queued, not a copy.
		assertSame(mine, controller.getMsg(mine, 200));
		// Only the -1 entry may remain, so getMsg removed its own response and nothing else.
		assertEquals(Collections.singleton((Object) Long.valueOf(-1)), responses.keySet());
	}

	@Test
	public void devicesAddedAndRemovedWhilePollingLeaveThePollingThreadRunning() throws Exception {
		SPController controller = new SPController();
		// A thousand devices are added before polling starts, so each polling pass has a long
		// table to walk while the loop below changes it.
		for (int port = 300; port < 1300; port++) {
			controller.addSerialDevice(device(port));
		}
		Thread polling = new Thread(controller);
		polling.setDaemon(true);
		polling.start();
		long end = System.currentTimeMillis() + 1500;
		// For about 1.5 s each new port is added and then removed, and the loop stops early if the
		// thread dies.
		for (int port = 2000; System.currentTimeMillis() < end && polling.isAlive(); port++) {
			controller.addSerialDevice(device(port));
			// Removal is passed a new device object that carries only the same port number.
			controller.removeSerialDevice(device(port));
		}
		assertTrue("the polling thread still runs", polling.isAlive());
		controller.stopRunning();
	}
}

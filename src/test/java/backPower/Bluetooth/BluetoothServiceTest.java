/*
 * Robolectric tests drive BluetoothService on shadow Bluetooth objects and watch the Handler it is
 * given: state messages (what 1) go to states, and all others are copied into received. The
 * service's threads post to the main looper, so waitFor sleeps and idles that looper until a
 * condition holds. Each test begins after the service has reported state 1. The tests cover
 * accepting, dialing, sending, receiving, losing the link, toasts and stop.
 */
package backPower.Bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.bluetooth.*;
import android.os.*;
import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	final String address = "00:11:22:33:44:55";
	final byte[] one = {1};
	final List<Integer> states = new ArrayList<>();
	// Not copied: a reused read array shows
	final List<Message> received = new ArrayList<>();
	BluetoothService service;
	BluetoothDevice device;
	BluetoothSocket socket;

	@Before
	public void setUp() throws IOException {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("Remote");
		// The socket every such call returns
		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Messages reach this Handler when a test idles the main looper.
		service = new BluetoothService(RuntimeEnvironment.getApplication(), new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				// Copies are kept because a Message is recycled after it is handled.
				if (msg.what == 1) states.add(msg.arg1);
				else received.add(Message.obtain(msg));
			}
		});
		shadowOf(getMainLooper()).idle();
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 10 ms bound the wait at about three seconds; the final assert fails the
		// test if the condition still does not hold.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idle(10);
		assertTrue(done.getAsBoolean());
	}

	void idle(int millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(getMainLooper()).idle();
	}

	int state() {
		return states.get(states.size() - 1);
	}

	void connect() throws InterruptedException {
		service.BluetoothConnect(address);
		waitFor(() -> state() == 3);
	}

	@Test
	public void acceptsIncomingConnection() throws Exception {
		assertEquals(List.of(1), states);
		// The shadow server socket hands the device to the pending accept, driving the incoming
		// path.
		shadowOf(service.mChatService.mServerSocket).deviceConnected(device);
		waitFor(() -> state() == 3);
		assertEquals("Remote", service.Target_Name());
		assertTrue(showedToast("Connected to Remote"));
	}

	@Test
	public void connectsAndSends() throws Exception {
		assertFalse(service.BluetoothSend(new byte[] {9}));
		connect();
		assertEquals(List.of(1, 2, 3), states);
		assertTrue(showedToast("Connecting...") && showedToast("Connected to Remote"));
		assertTrue(service.is_cennected() && service.Target_Name().equals("Remote"));
		assertEquals(address, service.Target_address());
		assertTrue(service.BluetoothSend(one));
		assertArrayEquals(one, shadowOf(socket).getOutputStreamSink().readNBytes(1));
	}

	@Test
	public void receivesInFreshArraysHoldingALeadByteForItsPartner() throws Exception {
		connect();
		// 0x81 ends the first read, and the expected arrays want it delivered with the next read,
		// so the first message carries only 0x41.
		byte[][] reads = {{0x41, (byte) 0x81}, {0x42, 0x43}, {0x44}, {0x45}};
		for (byte[] read : reads) {
			int count = received.size();
			shadowOf(socket).getInputStreamFeeder().write(read);
			// Each message is awaited before the next feed, so two reads are not merged into one.
			waitFor(() -> received.size() > count);
		}
		byte[][] expected = {{0x41}, {(byte) 0x81, 0x42, 0x43}, {0x44}, {0x45}};
		for (int i = 0; i < 4; i++)
			assertArrayEquals(expected[i], Arrays.copyOf((byte[]) received.get(i).obj, received.get(i).arg1));
	}

	@Test
	public void lostLinkAndFailedConnectGoBackToListening() throws Exception {
		connect();
		// Closing the feeder ends the input stream, which the service reports as a lost link.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor(() -> state() == 1);
		assertTrue(showedToast("Device connection was lost"));
		assertFalse(service.is_cennected() || service.BluetoothSend(one));
		// The socket is closed now: connecting fails
		states.clear();
		service.BluetoothConnect(address);
		// Connecting reports 2, and then the failure sends the service back to 1.
		waitFor(() -> states.equals(List.of(2, 1)));
		assertTrue(showedToast("Unable to connect device"));
	}

	@Test
	public void noToastWhenDisabled() throws Exception {
		service.Set_Toast_Enable(false);
		connect();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void stopClosesListenerAndLink() throws Exception {
		BluetoothServerSocket listener = service.mChatService.mServerSocket;
		service.Stop();
		// Not "Timeout occurred"
		assertEquals("Socket closed", assertThrows(IOException.class, () -> listener.accept(9)).getMessage());
		connect();
		service.Stop();
		waitFor(() -> state() == 0);
		assertFalse(service.is_cennected() || socket.isConnected());
		// Its ended read must not listen again
		shadowOf(socket).getInputStreamFeeder().close();
		idle(300);
		assertEquals(0, state());
	}
}

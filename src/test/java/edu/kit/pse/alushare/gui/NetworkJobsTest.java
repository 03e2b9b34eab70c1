/*
 * Tests the app's network work in Robolectric against a second PTP instance acting as the chat
 * partner. Messages the peer gets go into the received queue, which peerGets polls with a timeout
 * and splits into NUL-separated fields. Messages to the app go through deliver, which resends
 * until PTP reports success. Some tests start the whole app through AppRunner, others build only
 * the Network service or call its parse methods directly. What the app stored is read back through
 * stored, which searches the peer's chat.
 */
package edu.kit.pse.alushare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.message.GroupInviteMessage;
import edu.kit.pse.alushare.control.message.TextMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;
import edu.kit.pse.alushare.network.Network;
import edu.kit.pse.alushare.network.TorManager;
import edu.kit.tm.ptp.Identifier;
import edu.kit.tm.ptp.Message;
import edu.kit.tm.ptp.PTP;
import edu.kit.tm.ptp.SendListenerAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The network jobs from the app's start, against a second PTP instance as the chat partner: own
 * identifier, texts and files both ways, the retry of unsent messages.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AppRunner app = new AppRunner();
	/**
	 * Filled by the peer's listener thread and emptied by peerGets.
	 */
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
	private PTP peer;
	private String peerId;

	@After
	public void tearDown() {
		// Stops the app, then exits the peer if a test started it.
		app.stop();
		if (peer != null) {
			peer.exit();
		}
	}

	@Test
	public void identifierIsStoredAndBootstrapDialogCloses() throws Exception {
		MainActivity main = app.start();
		// The stored own id is the trimmed content of Tor's hostname file.
		assertEquals(read(hostname()), main.dbController.getOwnID());
		app.stop();
		// with an own id the chat list shows at once, under the dialog until Tor is bootstrapped
		main = app.start();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(app.shownFragment() instanceof ChatlistFragment);
		// The latest dialog is the activity's bootstrap dialog object itself.
		assertSame(main.bootstrapProgressDialog, dialog);
		AppRunner.waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void textFromChatReachesPeerAndItsReceiverIsRemoved() throws Exception {
		MainActivity main = app.start();
		startPeer();
		openChat(main);
		type(main, "hello");
		// Fields: [0] type, [1] sender, [2] time, [3] text.
		String[] got = peerGets("TextMessage");
		assertEquals(main.getOwnIdentifier(), got[1]);
		assertEquals("hello", got[3]);
		// Once the peer has it, nobody is left to send it to.
		AppRunner.waitFor(() -> stored(main, "hello").getNeedsToBeSendTo().isEmpty());
	}

	@Test
	public void textFromPeerLandsInItsNewChat() throws Exception {
		MainActivity main = app.start();
		startPeer();
		main.dbController.saveContact(new Contact(peerId, "Peer", "", false));
		// There is no chat until the first message arrives.
		assertNull(main.dbController.getChat(peerId));
		deliver(main.getOwnIdentifier(), "TextMessage\0" + peerId + "\0" + 1234L + "\0hi");
		AppRunner.waitFor(() -> stored(main, "hi") != null);
		assertEquals(peerId, stored(main, "hi").getSenderID());
		// The message date comes from the time field, 1234 here.
		assertEquals(1234L, stored(main, "hi").getDate().getTime());
	}

	@Test
	public void filesGoBothWays() throws Exception {
		MainActivity main = app.start();
		startPeer();
		ChatFragment chat = openChat(main);
		File file = tmp.newFile("note.txt");
		Files.write(file.toPath(), "file body".getBytes("UTF-8"));
		// Feeds a picked file back as if the file chooser returned it, request code 1.
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppRunner.waitFor(() -> true);
		String[] got = peerGets("FileMessage");
		// For files, [3] is the name and [5] the Base64 body; the MIME decoder skips line breaks
		// in the body.
		assertEquals("note.txt", got[3]);
		assertEquals("file body", new String(Base64.getMimeDecoder().decode(got[5]), "UTF-8"));
		// The app stores a text of the success string followed by the file name in the chat.
		AppRunner.waitFor(() -> stored(main, main.getString(R.string.fileSuccesfulText) + "note.txt") != null);

		// The bytes include 0 and 255 so any change to binary content would show.
		byte[] bytes = { 1, 0, 2, (byte) 255 };
		deliver(main.getOwnIdentifier(), file("pic.bin", bytes));
		// Received files are written to Alushare under external storage.
		File out = new File(Environment.getExternalStorageDirectory(), "Alushare/pic.bin");
		AppRunner.waitFor(() -> out.isFile() && Arrays.equals(bytes, Files.readAllBytes(out.toPath())));
		// An empty body still has to produce a file.
		deliver(main.getOwnIdentifier(), file("empty.bin", new byte[0]));
		AppRunner.waitFor(() -> new File(out.getParentFile(), "empty.bin").isFile());
	}

	@Test
	public void unsentTextIsSentAgainByRetryOncePeerIsThere() throws Exception {
		MainActivity main = app.start();
		startPeer();
		// The peer exits before the chat opens, so sends to it fail.
		peer.exit();
		// Baseline, because failure logs from earlier may already be there.
		int fails = ShadowLog.getLogsForTag("send fail!!").size();
		openChat(main);
		type(main, "later");
		// the ping of the opened chat and the text have failed
		AppRunner.waitFor(() -> ShadowLog.getLogsForTag("send fail!!").size() >= fails + 2);
		assertEquals(Collections.singletonList(peerId), stored(main, "later").getNeedsToBeSendTo());
		// The same temp root gives the restarted peer the same identifier.
		startPeer();
		// Moves the main looper's clock on 40 seconds so the scheduled retry can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals("later", peerGets("TextMessage")[3]);
		AppRunner.waitFor(() -> stored(main, "later").getNeedsToBeSendTo().isEmpty());
	}

	@Test
	public void messagesReceivedBeforeAppRegistersAreDeliveredThen() throws Exception {
		// the service runs without the app, as after Android restarted it
		Application context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, Network.class);
		app.service = Robolectric.buildService(Network.class, intent).create().startCommand(0, 1);
		// The hostname file shows the hidden service is set up.
		AppRunner.waitFor(() -> hostname().isFile());
		startPeer();
		// No activity exists yet, so a DatabaseController on the application context stores the
		// contact.
		new DatabaseController(context).saveContact(new Contact(peerId, "Peer", "", false));
		deliver(read(hostname()), "TextMessage\0" + peerId + "\0" + 1L + "\0early");
		deliver(read(hostname()), file("early.bin", new byte[] { 7 }));

		// Robolectric binds a service only to a binder registered for its component, here the
		// running service's own binder.
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(context, Network.class), app.service.get().onBind(intent));
		app.activity = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = app.activity.get();
		File out = new File(Environment.getExternalStorageDirectory(), "Alushare/early.bin");
		AppRunner.waitFor(() -> stored(main, "early") != null && out.isFile());
		// Tor still runs for the service
		assertEquals(100, TorManager.getBootstrapProcessValue());
	}

	@Test
	public void retryRunsOnceAndEndsWithTheService() throws Exception {
		MainActivity main = app.start();
		app.service.startCommand(0, 2);
		AppRunner.waitFor(() -> TorManager.getBootstrapProcessValue() == 100);
		// A message to "nobody" can never go out, so each retry finds something pending.
		main.dbController.saveMessage(new TextMessage(main.getOwnIdentifier(),
				new ArrayList<String>(Collections.singletonList("nobody")), "nobody", new Date(), "x"));
		int retries = retries();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		// Forty seconds of idling gives exactly one more retry.
		assertEquals(retries + 1, retries());
		app.stop();
		app.activity = null;
		app.service = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		// After app and service stop, further idling adds no retry.
		assertEquals(retries + 1, retries());
	}

	@Test
	public void textSentBeforeTorHasStartedPtpWaitsWithoutCrash() throws Exception {
		// as in a new process, where Tor has not started PTP yet
		Field ptp = Network.class.getDeclaredField("ptp");
		ptp.setAccessible(true);
		// Sets the static ptp field of Network to null.
		ptp.set(null, null);
		app.service = Robolectric.buildService(Network.class).create();
		// The test passes if this call returns without throwing.
		app.service.get().sendMessage(new TextMessage("me",
				new ArrayList<String>(Collections.singletonList("you")), "you", new Date(), "x").putIntoBundle());
	}

	@Test
	public void groupFromPeerIsDecodedOnlyWithItsOwnClasses() throws Exception {
		app.service = Robolectric.buildService(Network.class).create();
		Network network = app.service.get();
		List<String> members = new ArrayList<String>(Arrays.asList("a", "b"));
		assertEquals(members, network.parsePTPToGroupInvMessage(invite(new Group("a", members, "n", ""))).getGroup()
				.getIdList());
		// a member list holding other objects than ids
		List dates = new ArrayList();
		dates.add(new Date());
		// Such a group does not decode, so the result has no group.
		assertNull(network.parsePTPToGroupInvMessage(invite(new Group("a", dates, "n", ""))).getGroup());
	}

	@Test
	public void textToAGroupLeftToOneselfIsSentToNobody() throws Exception {
		app.service = Robolectric.buildService(Network.class).create();
		// With no receivers, the text turns into an empty list of PTP messages.
		assertTrue(app.service.get().parseTextMessageToPTP(new TextMessage("me", new ArrayList<String>(), "g",
				new Date(), "x")).isEmpty());
	}

	private static Message invite(Group group) {
		// Content: type, sender "a", time 1, then the invite's text.
		return new Message(1, "GroupInviteMessage\0a\0" + 1L + "\0"
				+ new GroupInviteMessage("a", group.getId(), new Date(), group).getText(), new Identifier("a"));
	}

	/** How often the retry has looked for unsent messages and found some. */
	private static int retries() {
		int count = 0;
		// Counts logs with an empty tag whose text starts with "retry send!".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
			if (item.msg.startsWith("retry send!")) {
				count++;
			}
		}
		return count;
	}

	private File hostname() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "tor/"
				+ Network.serviceHSDirectory + "/hostname");
	}

	private static String read(File file) throws IOException {
		// Trimming drops the trailing line break from the file.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
	}

	/** Starts the second PTP instance; started again, it has the same identifier. */
	private void startPeer() throws IOException {
		// Uses the temp root, not a new folder, so every start reuses the same hidden service.
		peer = new PTP(tmp.getRoot().getPath(), 0, 0, 0, "hs");
		// Adds each message the peer receives to the received queue.
		peer.setListener(received::add);
		peer.reuseHiddenService();
		peerId = peer.getIdentifier().toString();
	}

	/** Stores the peer as contact and opens its chat. */
	private ChatFragment openChat(MainActivity main) {
		Contact contact = new Contact(peerId, "Peer", "", false);
		main.dbController.saveContact(contact);
		main.switchFragment(ChatFragment.newInstance(contact));
		AppRunner.waitFor(() -> true);
		return (ChatFragment) app.shownFragment();
	}

	private static void type(MainActivity main, String text) {
		((EditText) main.findViewById(R.id.messageEdit)).setText(text);
		main.findViewById(R.id.chatSendButton).performClick();
		AppRunner.waitFor(() -> true);
	}

	/** The fields of the next message of this type the peer receives. */
	private String[] peerGets(String type) throws InterruptedException {
		while (true) {
			// Waits up to 20 seconds per message; a timeout gives null and fails the assert.
			Message message = received.poll(20, TimeUnit.SECONDS);
			assertNotNull(message);
			// Skips messages of other types, such as the chat's ping.
			if (message.content.startsWith(type + "\0")) {
				return message.content.split("\0");
			}
		}
	}

	private String file(String name, byte[] bytes) {
		// Fields: type, sender, time 1, name, "bin", then the Base64 body.
		return "FileMessage\0" + peerId + "\0" + 1L + "\0" + name + "\0bin\0"
				+ Base64.getEncoder().encodeToString(bytes);
	}

	/** The peer sends until the app's PTP has taken the message. */
	private void deliver(String to, String content) throws InterruptedException {
		final BlockingQueue<Boolean> result = new LinkedBlockingQueue<Boolean>();
		// Gives up 20 seconds from now; each try has a 5-second send timeout.
		long end = System.currentTimeMillis() + 20000;
		do {
			peer.sendMessage(new Message(1, content, new Identifier(to)), 5000, new SendListenerAdapter() {
				@Override
				public void sendSuccess(Message message) {
					result.add(true);
				}

				@Override
				public void sendFail(Message message, FailState state) {
					result.add(false);
				}
			});
			// take blocks until the listener has reported success or failure.
			if (result.take()) {
				return;
			}
			// A short pause before sending again.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("not delivered");
	}

	/** The stored message of the peer's chat with this text, null if none. */
	private TextMessage stored(MainActivity main, String text) {
		// Without a chat there is no message, so null is returned.
		Chat chat = main.dbController.getChat(peerId);
		if (chat != null) {
			for (Object message : main.dbController.loadAllMessages(chat)) {
				// Every stored message of this chat is cast to TextMessage.
				if (text.equals(((TextMessage) message).getText())) {
					return (TextMessage) message;
				}
			}
		}
		return null;
	}
}

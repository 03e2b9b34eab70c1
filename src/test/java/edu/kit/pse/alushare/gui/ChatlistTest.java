/*
 * Drives the chat list and the notifications for received texts through a MainActivity started by
 * AppRunner. Texts enter through messageToChat, the way a received message does. The tests then
 * check row order by newest message, bold names for unread chats, opening and deleting chats, a
 * reused row view and the notification count and sound. After each action, waitFor(() -> true)
 * skips its loop and idles the main looper once, so posted fragment and view work has run before
 * anything is checked.
 */
package edu.kit.pse.alushare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.control.message.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The chat list and the notification for received texts. */
@RunWith(RobolectricTestRunner.class)
public class ChatlistTest {
	/**
	 * Sixteen characters before ".onion", the same form AppStartTest expects of the app's own id.
	 */
	private static final String A = "aaaaaaaaaaaaaaaa.onion";
	private static final String B = "bbbbbbbbbbbbbbbb.onion";
	private final AppRunner app = new AppRunner();

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * The contacts are saved after start so that chat rows and notifications can show the names.
	 */
	private MainActivity startWithContacts() {
		MainActivity main = app.start();
		main.dbController.saveContact(new Contact(A, "Alice", "", false));
		main.dbController.saveContact(new Contact(B, "Bob", "", false));
		return main;
	}

	/** A text received from a contact, as the app takes it in. */
	private void receive(String from, String chat, long time, String text) {
		app.activity.get().messageToChat(new TextMessage(from, chat, new Date(time), text));
		AppRunner.waitFor(() -> true);
	}

	/**
	 * Builds a fresh row with a null convertView and returns its name view.
	 */
	private TextView name(ChatlistFragment list, int position) {
		View row = list.getListAdapter().getView(position, null, list.getListView());
		return (TextView) row.findViewById(android.R.id.text1);
	}

	/**
	 * The typeface can be null when no style is set; in that case the name counts as plain.
	 */
	private static boolean bold(TextView view) {
		return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	/**
	 * Sends only a key-down of BACK to onKeyDown; from a chat this should return to the chat list.
	 */
	private ChatlistFragment back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRunner.waitFor(() -> true);
		return (ChatlistFragment) app.shownFragment();
	}

	/**
	 * Passes the position as the row id as well, and returns the id of the ChatFragment the click
	 * opened.
	 */
	private String open(ChatlistFragment list, int position) {
		list.getListView().performItemClick(null, position, position);
		AppRunner.waitFor(() -> true);
		return ((ChatFragment) app.shownFragment()).getCurrentId();
	}

	@Test
	public void chatsNewestFirstUnreadBoldOpenAndDelete() {
		MainActivity main = startWithContacts();
		Group group = new Group(A, new ArrayList<String>(Arrays.asList(A, B)), "Team", "");
		main.dbController.saveGroup(group);
		// The last texts are Alice at 4000, Bob at 3000 and Team at 2000, so newest-first order
		// gives Alice, Bob, Team.
		receive(A, A, 1000, "first");
		receive(A, group.getId(), 2000, "to the group");
		receive(B, B, 3000, "bob");
		receive(A, A, 4000, "second");
		main.switchFragment(ChatlistFragment.newInstance());
		AppRunner.waitFor(() -> true);
		ChatlistFragment list = (ChatlistFragment) app.shownFragment();
		assertEquals("Alice", name(list, 0).getText().toString());
		assertEquals("Bob", name(list, 1).getText().toString());
		assertEquals("Team", name(list, 2).getText().toString());
		View row = list.getListAdapter().getView(0, null, list.getListView());
		// The second line of a row shows the chat's latest text.
		assertEquals("second", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertTrue(bold(name(list, 1)));
		assertEquals(B, open(list, 1));
		list = back(main);
		// Opening Bob's chat marked it read, while Alice's chat, never opened, stays bold.
		assertFalse(bold(name(list, 1)));
		assertTrue(bold(name(list, 0)));
		assertEquals(group.getId(), open(list, 2));
		list = back(main);
		// Deleting row 0 (Alice's chat) removes it from the database and leaves two rows.
		DrawerContactsTest.contextItem(list, 0, R.string.deleteContext);
		assertNull(main.dbController.getChat(A));
		assertEquals(2, list.getListAdapter().getCount());
	}

	@Test
	public void manyChatsEmptyOrAtTheSameTimeAreListed() {
		MainActivity main = app.start();
		// every third chat has no messages, the others end at one of two times
		for (int i = 0; i < 32; i++) {
			// %016d pads to sixteen digits, so i = 5 gives "0000000000000005.onion".
			Contact c = new Contact(String.format("%016d.onion", i), "C" + i, "", false);
			main.dbController.saveContact(c);
			if (i % 3 == 0) {
				main.dbController.saveChat(new SingleChat(new ArrayList<Message>(), main.dbController, c));
			} else {
				// i % 3 is 1 or 2 here, so texts end at 1000 or 2000; of 0 to 31, 11 chats stay
				// empty and 21 get a text.
				receive(c.getId(), c.getId(), 1000 * (i % 3), "at " + i % 3);
			}
		}
		main.switchFragment(ChatlistFragment.newInstance());
		AppRunner.waitFor(() -> true);
		ChatlistFragment list = (ChatlistFragment) app.shownFragment();
		// Empty chats and chats with equal times are all listed: 11 + 21 = 32 rows.
		assertEquals(32, list.getListAdapter().getCount());
		View row = list.getListAdapter().getView(0, null, list.getListView());
		// The top row is one of the chats whose text came at 2000.
		assertEquals("at 2", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void rowReusedForAReadChatIsPlain() {
		MainActivity main = startWithContacts();
		receive(A, A, 1000, "unread");
		receive(B, B, 2000, "read");
		// Bob's chat (2000) is read and sorts first; Alice's (1000) stays unread as row 1.
		main.dbController.setAllMessagesToRead(B);
		main.switchFragment(ChatlistFragment.newInstance());
		AppRunner.waitFor(() -> true);
		ChatlistFragment list = (ChatlistFragment) app.shownFragment();
		TextView fresh = name(list, 0);
		View unread = list.getListAdapter().getView(1, null, list.getListView());
		// Row 1's bold view is passed back as convertView for row 0, so getView must reset the
		// style when it reuses a view.
		TextView reused = (TextView) list.getListAdapter().getView(0, unread, list.getListView())
				.findViewById(android.R.id.text1);
		assertEquals("Bob", reused.getText().toString());
		assertFalse(bold(reused));
		// A reused row must also keep the text size of a fresh one.
		assertEquals(fresh.getTextSize(), reused.getTextSize(), 0);
	}

	@Test
	public void receivedTextNotifiesCountingUnreadUnlessMuted() {
		MainActivity main = startWithContacts();
		ShadowNotificationManager shown = shadowOf(
				(NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		main.switchFragment(ChatFragment.newInstance(main.dbController.getContact(A)));
		AppRunner.waitFor(() -> true);
		// A text arriving in the chat that is open raises no notification.
		receive(A, A, 1000, "seen in its open chat");
		// only the service's own notification is shown
		assertEquals(1, shown.size());
		receive(B, B, 2000, "hi");
		// Received texts share notification id 1: the first shows the sender's name, the text and
		// the default sound.
		Notification n = shown.getNotification(1);
		assertEquals("Bob", shadowOf(n).getContentTitle());
		assertEquals("hi", shadowOf(n).getContentText());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		receive(B, B, 3000, "ho");
		n = shown.getNotification(1);
		// A second unread text replaces the content with the many-messages string and counts 2.
		assertEquals(main.getString(R.string.manyMessagesNotification), shadowOf(n).getContentText());
		assertEquals(2, n.number);
		main.dbController.setSettingsMuted(true);
		// When muted, the count still rises to 3, but the default sound is cleared.
		receive(B, B, 4000, "again");
		n = shown.getNotification(1);
		assertEquals(3, n.number);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
	}
}

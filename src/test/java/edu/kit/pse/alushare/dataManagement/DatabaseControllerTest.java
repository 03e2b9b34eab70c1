/*
 * Exercises the data layer through one DatabaseController built on the Robolectric application
 * context. Each test stores contacts, groups, broadcast lists, chats, messages, settings or
 * pending receivers, then reads them back after saves, edits and deletes. Saving an id that is
 * already taken changes nothing. Deleting a contact or group also drops its chat and that chat's
 * messages. The helpers text, list and field build timestamped text messages, mutable id lists and
 * reflective reads of private fields.
 */
package edu.kit.pse.alushare.dataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.kit.pse.alushare.control.Broadcastlist;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.Settings;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.chat.GroupChat;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.GroupInviteMessage;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.control.message.TextMessage;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The data layer as the app uses it: every call goes through DatabaseController.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseControllerTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own controller;
	 * settingsOwnIdAndMuted shows that a second controller on the same application reads the same
	 * stored rows.
	 */
	private final DatabaseController db = new DatabaseController(RuntimeEnvironment.getApplication());

	@Test
	public void contactsSaveLoadEditDeleteAndDeleteDropsChat() {
		assertTrue(db.saveContact(new Contact("a.onion", "Anna", "n", false)));
		assertTrue(db.saveContact(new Contact("b.onion", "Bert", "", true)));
		// a taken id keeps the first contact
		db.saveContact(new Contact("a.onion", "Other", "x", true));
		// Only two rows exist after the duplicate save, and the next line still reads "Anna", so a
		// taken id neither replaces nor adds a contact.
		assertEquals(2, db.loadContacts().size());
		assertEquals("Anna", db.getContact("a.onion").getName());
		// The fourth constructor argument is the ignored flag, and it survives the round trip.
		assertTrue(db.getContact("b.onion").isIgnored());

		Contact a = db.getContact("a.onion");
		// editContact takes the stored contact and a replacement with the same id; name, note and
		// ignored flag all change together.
		assertTrue(db.editContact(a, new Contact("a.onion", "Ann", "note", true)));
		Contact edited = db.getContact("a.onion");
		assertEquals("Ann", edited.getName());
		assertEquals("note", edited.getNote());
		assertTrue(edited.isIgnored());
		// different ids are refused and change nothing
		assertFalse(db.editContact(edited, new Contact("b.onion", "Hijack", "", false)));
		assertEquals("Bert", db.getContact("b.onion").getName());

		// A SingleChat takes its chat id from its contact, which is why getChat("a.onion") finds
		// it below.
		SingleChat chat = new SingleChat(new ArrayList<Message>(), db, edited);
		assertTrue(db.saveChat(chat));
		db.saveMessage(text("a.onion", "a.onion", "hi", 1));
		// Deleting the contact also removes its chat and the chat's messages, as the three
		// following checks show.
		assertTrue(db.deleteContact(edited));
		assertNull(db.getContact("a.onion"));
		assertNull(db.getChat("a.onion"));
		assertTrue(db.loadAllMessages(chat).isEmpty());
		assertEquals(1, db.loadContacts().size());
		// The row is already gone, so a second delete returns false.
		assertFalse(db.deleteContact(edited));
	}

	@Test
	public void groupsSaveLoadEditDeleteAndDeleteDropsChat() {
		// The four-argument Group constructor (admin, members, name, note) creates its own id,
		// read back through getId; the five-argument form takes the id first.
		Group g1 = new Group("me", list("me", "a", "b"), "G1", "n1");
		Group g2 = new Group("me", list("me", "c"), "G2", "n2");
		assertTrue(db.saveGroup(g1));
		assertTrue(db.saveGroup(g2));
		// an equal group is refused and its members are not added
		assertFalse(db.saveGroup(new Group(g1.getId(), "me", list("z"), "G1", "n1")));
		// a taken id with another name is refused too, and no other group gets its members
		assertFalse(db.saveGroup(new Group(g1.getId(), "me", list("z"), "Other", "n1")));
		// Both refused saves left the count at two and added no members to either group.
		assertEquals(2, db.loadGroups().size());
		Group l1 = db.getGroup(g1.getId());
		assertEquals("G1", l1.getName());
		assertEquals("n1", l1.getNote());
		assertEquals("me", l1.getAdminId());
		// Members come back in the order they were stored.
		assertEquals(list("me", "a", "b"), l1.getIdList());
		assertEquals(list("me", "c"), db.getGroup(g2.getId()).getIdList());
		assertNull(db.getGroup("unknown"));
		GroupDAO groupDAO = new GroupDAO(RuntimeEnvironment.getApplication());
		// For an unknown group id, getAllMember returns an empty list rather than null.
		assertTrue(groupDAO.getAllMember("unknown").isEmpty());
		// Of g2's members "me" and "c", only "c" is saved as a contact, so getAllMember resolves
		// exactly one.
		db.saveContact(new Contact("c", "Cem", "", false));
		// "me" is no contact and is left out
		assertEquals("Cem", groupDAO.getAllMember(g2.getId()).get(0).getName());
		assertEquals(1, groupDAO.getAllMember(g2.getId()).size());

		// The edit keeps "b", drops "a" and adds "d", so the stored member list is replaced, not
		// merged.
		Group e1 = new Group(g1.getId(), "me", list("me", "b", "d"), "G1b", "n1b");
		assertTrue(db.editGroup(l1, e1));
		Group l1b = db.getGroup(g1.getId());
		assertEquals("G1b", l1b.getName());
		assertEquals("n1b", l1b.getNote());
		assertEquals(list("me", "b", "d"), l1b.getIdList());
		// An edit whose replacement has a different id is refused, and g2 keeps its name.
		assertFalse(db.editGroup(l1b, new Group(g2.getId(), "me", list("x"), "X", "")));
		assertEquals("G2", db.getGroup(g2.getId()).getName());

		// A GroupChat takes the group and uses the group's id as its chat id.
		db.saveChat(new GroupChat(new ArrayList<Message>(), db, l1b, l1b.getId()));
		db.saveMessage(text("b", l1b.getId(), "hello group", 1));
		assertEquals(l1b.getId(), db.getChat(l1b.getId()).getChatId());
		assertTrue(db.deleteGroup(l1b));
		assertNull(db.getGroup(g1.getId()));
		assertNull(db.getChat(g1.getId()));
		assertEquals(1, db.loadGroups().size());
		// Deleting g1 left g2's member rows in place, so member rows are removed per group.
		assertEquals(list("me", "c"), db.getGroup(g2.getId()).getIdList());
	}

	@Test
	public void broadcastlistsSaveLoadEditDelete() {
		// This constructor creates a fresh id; the four-argument form reuses bl.getId().
		Broadcastlist bl = new Broadcastlist(list("a", "b"), "B", "note");
		assertTrue(db.saveBroadcastlist(bl));
		// The same id with the same members in another order is refused as well.
		assertFalse(db.saveBroadcastlist(new Broadcastlist(bl.getId(), list("b", "a"), "B", "note")));
		// a taken id with other members stores nothing
		assertFalse(db.saveBroadcastlist(new Broadcastlist(bl.getId(), list("c"), "B", "note")));
		List<Broadcastlist> loaded = db.loadBroadcastlists();
		assertEquals(1, loaded.size());
		assertEquals("B", loaded.get(0).getName());
		assertEquals("note", loaded.get(0).getNote());
		// After both refused saves, the stored members keep their first order, "a" then "b".
		assertEquals(list("a", "b"), loaded.get(0).getIdList());

		// An edit with the same id replaces name, note and members at once.
		assertTrue(db.editBroadcastlist(loaded.get(0), new Broadcastlist(bl.getId(), list("b", "c"), "B2", "n2")));
		Broadcastlist edited = db.loadBroadcastlists().get(0);
		assertEquals("B2", edited.getName());
		assertEquals("n2", edited.getNote());
		assertEquals(list("b", "c"), edited.getIdList());
		// A list built without an id gets a new one, so this edit's ids differ and it is refused.
		assertFalse(db.editBroadcastlist(edited, new Broadcastlist(list("x"), "X", "")));

		assertTrue(db.deleteBroadcastlist(edited));
		assertTrue(db.loadBroadcastlists().isEmpty());
		assertFalse(db.deleteBroadcastlist(edited));
	}

	@Test
	public void chatsWithMessagesAndReadFlags() {
		Contact c = new Contact("c.onion", "C", "", false);
		db.saveContact(c);
		SingleChat chat = new SingleChat(new ArrayList<Message>(), db, c);
		assertTrue(db.saveChat(chat));
		// Saving the same chat a second time returns false.
		assertFalse(db.saveChat(chat));
		// Through the text helper, one second becomes Date(1000), which the check on getDate below
		// reads back.
		TextMessage m1 = text("c.onion", "c.onion", "one", 1);
		assertTrue(db.saveMessage(m1));
		assertTrue(db.saveMessage(text("me", "c.onion", "two", 2)));
		assertTrue(db.saveMessage(text("c.onion", "c.onion", "three", 3)));

		assertEquals(1, db.loadChats().size());
		Chat loaded = db.getChat("c.onion");
		assertEquals("c.onion", loaded.getChatId());
		// getChat returns the chat with all three stored messages loaded.
		assertEquals(3, loaded.getMessages().size());
		// The first message saved, m1, comes back at index 0.
		TextMessage l1 = (TextMessage) db.loadAllMessages(chat).get(0);
		assertEquals(m1.getId(), l1.getId());
		assertEquals("one", l1.getText());
		assertEquals("c.onion", l1.getSenderID());
		assertEquals(1000L, l1.getDate().getTime());
		// Stored messages start out unread.
		assertFalse(l1.isRead());
		// loadMessages returns at most the given count: 2 of the 3 messages, while a limit of 10
		// returns all 3.
		assertEquals(2, db.loadMessages(chat, 2).size());
		assertEquals(3, db.loadMessages(chat, 10).size());

		assertTrue(db.setAllMessagesToRead("c.onion"));
		for (Message m : db.loadAllMessages(chat)) {
			assertTrue(m.isRead());
		}

		// The second delete of m1 finds no row and returns false.
		assertTrue(db.deleteMessage(m1));
		assertFalse(db.deleteMessage(m1));
		assertEquals(2, db.loadAllMessages(chat).size());

		Chat old = db.getChat("c.onion");
		List<Message> replaced = new ArrayList<Message>();
		replaced.add(text("me", "c.onion", "new", 4));
		// editChat replaces the stored messages with the new chat's list: the two remaining
		// messages go and only "new" stays.
		assertTrue(db.editChat(old, new SingleChat(replaced, db, c)));
		List<Message> after = db.loadAllMessages(chat);
		assertEquals(1, after.size());
		assertEquals("new", ((TextMessage) after.get(0)).getText());

		// Once the chat is deleted, a second deleteChat and an editChat on it both return false.
		assertTrue(db.deleteChat(chat));
		assertNull(db.getChat("c.onion"));
		assertTrue(db.loadChats().isEmpty());
		assertTrue(db.loadAllMessages(chat).isEmpty());
		assertFalse(db.deleteChat(chat));
		assertFalse(db.editChat(old, old));
	}

	@Test
	public void settingsOwnIdAndMuted() {
		// Before setOwnID, getOwnID returns the string "null", not a null reference; AppRunner
		// waits for that string to change.
		assertEquals("null", db.getOwnID());
		assertFalse(db.getSettingsMuted());
		assertTrue(db.setOwnID("me.onion"));
		assertTrue(db.setSettingsMuted(true));
		// a second controller on the same database keeps the stored row
		DatabaseController again = new DatabaseController(RuntimeEnvironment.getApplication());
		assertEquals("me.onion", again.getOwnID());
		assertTrue(again.getSettingsMuted());
		// loadSettings bundles own id, background and muted flag; the background reads as an empty
		// string when only the id and the muted flag were set.
		Settings s = db.loadSettings();
		assertEquals("me.onion", s.getOwnID());
		assertEquals("", s.getBackground());
		assertTrue(s.isMuted());

		// saveSettings overwrites all three fields, and getSettingsMuted reads the same stored
		// flag.
		assertTrue(db.saveSettings(new Settings("other.onion", "bg.png", false)));
		s = db.loadSettings();
		assertEquals("other.onion", s.getOwnID());
		assertEquals("bg.png", s.getBackground());
		assertFalse(s.isMuted());
		assertFalse(db.getSettingsMuted());
	}

	@Test
	public void receiversAndRetryList() {
		// With nothing pending, reTrySendMessages returns null rather than an empty list; the same
		// holds again once the last receiver is removed.
		assertNull(db.reTrySendMessages());
		// This constructor takes the receivers the message still has to reach; the message with an
		// empty list below is not pending and is not returned for retry.
		TextMessage m = new TextMessage("me", list("r1", "r2"), "g", new Date(5), "hi");
		db.saveMessage(m);
		db.saveMessage(new TextMessage("me", list(), "g", new Date(6), "done"));
		List<Message> retry = db.reTrySendMessages();
		assertEquals(1, retry.size());
		assertEquals(m.getId(), retry.get(0).getId());
		assertEquals(list("r1", "r2"), retry.get(0).getNeedsToBeSendTo());

		// deleteReceiver removes one pending receiver of a message; repeating it finds nothing and
		// returns false.
		assertTrue(db.deleteReceiver(m.getId(), "r1"));
		assertFalse(db.deleteReceiver(m.getId(), "r1"));
		assertEquals(list("r2"), db.reTrySendMessages().get(0).getNeedsToBeSendTo());
		assertTrue(db.deleteReceiver(m.getId(), "r2"));
		assertNull(db.reTrySendMessages());
	}

	@Test
	public void everyCallClosesTheConnectionItOpened() throws Exception {
		// Calls across the five DAOs run first, including an edit of a group that was never
		// stored, before the open state of each connection is checked.
		db.editGroup(new Group("g", "me", list("a"), "G", ""), new Group("g", "me", list("b"), "G", ""));
		db.loadBroadcastlists();
		db.saveChat(new SingleChat(new ArrayList<Message>(), db, new Contact("x", "X", "", false)));
		db.loadContacts();
		db.getOwnID();
		// The names must match the private DAO fields of DatabaseController; a renamed field makes
		// getDeclaredField throw NoSuchFieldException.
		for (String dao : new String[] {"groupDAO", "broadcastDAO", "chatDAO", "contactDAO", "settingsDAO"}) {
			assertFalse(dao, ((SQLiteDatabase) field(field(db, dao), "database")).isOpen());
		}
	}

	@Test
	public void chatLinksStayOutOfTheSerializedContactAndGroup() throws Exception {
		Contact c = new Contact("c", "C", "", false);
		c.setSingleChat(new SingleChat(new ArrayList<Message>(), db, c));
		// writeObject throws NotSerializableException when it reaches an object that is not
		// Serializable, so this line fails if serializing the contact reaches such an object
		// through its chat link.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(c);
		Group g = new Group("me", list("me", "c"), "G", "");
		g.setGroupChat(new GroupChat(new ArrayList<Message>(), db, g, g.getId()));
		// The invite text is built from the group while it holds a chat link and must not come out
		// empty.
		assertFalse(new GroupInviteMessage("me", g.getId(), new Date(), g).getText().isEmpty());
	}

	/**
	 * getDeclaredField only looks at the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Seconds become milliseconds, so 3 gives Date(3000); note the argument order sender, chat id,
	 * date, text.
	 */
	private static TextMessage text(String sender, String chatId, String text, long seconds) {
		return new TextMessage(sender, chatId, new Date(seconds * 1000), text);
	}

	/**
	 * Copies into an ArrayList so the result is mutable, unlike Arrays.asList; List.equals
	 * compares elements in order, which the member checks rely on.
	 */
	private static List<String> list(String... ids) {
		return new ArrayList<String>(Arrays.asList(ids));
	}
}

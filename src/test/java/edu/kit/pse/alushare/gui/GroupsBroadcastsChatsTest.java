/*
 * Runs the app in Robolectric through AppRunner and drives it like a user while peer PTP
 * instances, saved as the app's contacts, receive what it sends. Each peer's listener adds "peer
 * id|content" to the shared got list, and count and waitGot read that list because PTP delivers on
 * other threads. The helpers click through the UI: drawer picks a screen, fill types a name,
 * toggles contact rows and saves, contextItem long-clicks a row and picks a menu entry by title,
 * and send types into a chat. Each step idles the main looper so posted work has run before the
 * asserts. setUp must start the app before any peer is made, because peer() writes the contact
 * into main's database.
 */
package edu.kit.pse.alushare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Broadcastlist;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.GroupInviteMessage;
import edu.kit.tm.ptp.Identifier;
import edu.kit.tm.ptp.Message;
import edu.kit.tm.ptp.PTP;
import edu.kit.tm.ptp.ReceiveListenerAdapter;
import edu.kit.tm.ptp.SendListenerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Groups, broadcast lists and chats, driven from the app's start like a user: the screens are
 * reached through the drawer and the lists, and peer PTP instances receive what the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsBroadcastsChatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AppRunner app = new AppRunner();
	/**
	 * Every peer made by peer() is kept here so tearDown can exit it.
	 */
	private final List<PTP> peers = new ArrayList<PTP>();
	/** "receiving peer's id|content" of every message a peer got. */
	private final List<String> got = new CopyOnWriteArrayList<String>();
	private MainActivity main;
	/**
	 * The app's own identifier, expected as group admin, as a member and as the sender of
	 * broadcast and chat texts.
	 */
	private String own;

	@Before
	public void setUp() {
		main = app.start();
		own = main.getOwnIdentifier();
	}

	@After
	public void tearDown() {
		// The app is stopped before the peers exit.
		app.stop();
		for (PTP p : peers) {
			p.exit();
		}
	}

	@Test
	public void createGroupStoresItAndInvitesTheOthers() throws Exception {
		String a = peer("Anna");
		String b = peer("Bert");
		// Drawer entry 1 opens the group list; the add button opens the group form, and idle lets
		// the fragment switch run.
		drawer(1).findViewById(R.id.add_group_button).performClick();
		idle();
		// Rows 0 and 1 are Anna and Bert, so both get ticked; the saved member list then ends with
		// the app's own id after the ticked contacts.
		fill(R.id.groupNameField, "Team", R.id.groupform_save_edit_button, 0, 1);
		List<Group> groups = main.dbController.loadGroups();
		assertEquals(1, groups.size());
		Group g = groups.get(0);
		assertEquals(own, g.getAdminId());
		assertEquals(Arrays.asList(a, b, own), g.getIdList());
		assertTrue(app.shownFragment() instanceof GroupListFrameFragment);
		// Two messages are expected, one invite per peer.
		waitGot(2);
		// Message content is fields joined by NUL characters: the type first, then the group id,
		// so this prefix matches only an invite for this group.
		assertEquals(1, count(a, "GroupInviteMessage\0" + g.getId() + "\0"));
		assertEquals(1, count(b, "GroupInviteMessage\0" + g.getId() + "\0"));
	}

	@Test
	public void formsRefuseNoNameAndFewerThanTwoContacts() throws Exception {
		peer("Anna");
		peer("Bert");
		show(GroupFormFragment.newInstance(null));
		// A name of only a space counts as no name. Both rows stay ticked after this refused save,
		// which the next fill relies on.
		fill(R.id.groupNameField, " ", R.id.groupform_save_edit_button, 0, 1);
		assertEquals(main.getString(R.string.contact_no_name_entered), ShadowToast.getTextOfLatestToast());
		// unticks Bert: one contact left
		fill(R.id.groupNameField, "Team", R.id.groupform_save_edit_button, 1);
		assertEquals(main.getString(R.string.warning_less_than_two_contacts), ShadowToast.getTextOfLatestToast());
		// A new form starts with no rows ticked, so the ticks from the group form do not carry
		// over.
		show(BroadcastlistFormFragment.newInstance(null));
		fill(R.id.broadcastlistNameField, "", R.id.broadcastlistform_save_edit_button, 0, 1);
		assertEquals(main.getString(R.string.contact_no_name_entered), ShadowToast.getTextOfLatestToast());
		// unticks Anna: one contact left
		fill(R.id.broadcastlistNameField, "News", R.id.broadcastlistform_save_edit_button, 0);
		assertEquals(main.getString(R.string.warning_less_than_two_contacts), ShadowToast.getTextOfLatestToast());
		// Neither refused form may have stored anything.
		assertTrue(main.dbController.loadGroups().isEmpty());
		assertTrue(main.dbController.loadBroadcastlists().isEmpty());
	}

	@Test
	public void adminEditSendsDeleteEditedAndInviteToTheRightMembers() throws Exception {
		String a = peer("Anna");
		String b = peer("Bert");
		String c = peer("Cleo");
		// Admin is the app itself, with Anna and Bert plus itself as members.
		Group old = new Group(own, ids(a, b, own), "Team", "");
		main.dbController.saveGroup(old);
		drawer(1);
		// The context menu's edit entry opens the form prefilled with this group.
		contextItem(R.id.group_list_content_frame, 0, R.string.editContextGroup);
		// Anna and Bert come ticked; untick Anna, tick Cleo
		fill(R.id.groupNameField, "Team 2", R.id.groupform_save_edit_button, 0, 2);
		Group g = main.dbController.getGroup(old.getId());
		assertEquals("Team 2", g.getName());
		// Anna is gone and Cleo is listed before the app's own id.
		assertEquals(Arrays.asList(b, c, own), g.getIdList());
		// Three messages: a delete to the removed member, an edit to the kept one, an invite to
		// the added one.
		waitGot(3);
		assertEquals(1, count(a, "GroupDeleteMessage\0" + old.getId()));
		assertEquals(1, count(b, "GroupEditedMessage\0" + old.getId()));
		assertEquals(1, count(c, "GroupInviteMessage\0" + old.getId()));
	}

	@Test
	@Config(qualifiers = "h1000dp") // room for four rows
	public void editReplacingAllMembersStillDeletesTheOldAndInvitesTheNew() throws Exception {
		String a = peer("Anna");
		String b = peer("Bert");
		String c = peer("Cleo");
		String d = peer("Dora");
		Group old = new Group(own, ids(a, b, own), "Team", "");
		main.dbController.saveGroup(old);
		show(GroupFormFragment.newInstance(old));
		// unticks Anna and Bert, ticks Cleo and Dora
		fill(R.id.groupNameField, "Team", R.id.groupform_save_edit_button, 0, 1, 2, 3);
		waitGot(4);
		assertEquals(1, count(a, "GroupDeleteMessage"));
		assertEquals(1, count(b, "GroupDeleteMessage"));
		assertEquals(1, count(c, "GroupInviteMessage"));
		assertEquals(1, count(d, "GroupInviteMessage"));
	}

	@Test
	public void deleteAsAdminSendsDeleteAsMemberLeave() throws Exception {
		String a = peer("Anna");
		String b = peer("Bert");
		Group mine = new Group(own, ids(a, b, own), "Mine", "");
		// Anna is admin here, so the app is only a member.
		Group theirs = new Group(a, ids(a, b, own), "Theirs", "");
		main.dbController.saveGroup(mine);
		main.dbController.saveGroup(theirs);
		drawer(1);
		// Row 0 is Mine, whose menu offers edit; after Mine is deleted, Theirs moves up to row 0.
		assertTrue(contextItem(R.id.group_list_content_frame, 0, R.string.deleteContextGroup)
				.contains(main.getString(R.string.editContextGroup)));
		// only the admin may edit
		assertFalse(contextItem(R.id.group_list_content_frame, 0, R.string.deleteContextGroup)
				.contains(main.getString(R.string.editContextGroup)));
		assertTrue(main.dbController.loadGroups().isEmpty());
		// Four messages: for each peer a delete for Mine and a leave for Theirs.
		waitGot(4);
		for (String p : new String[] { a, b }) {
			assertEquals(1, count(p, "GroupDeleteMessage\0" + mine.getId()));
			assertEquals(1, count(p, "GroupLeaveMessage\0" + theirs.getId()));
		}
	}

	@Test
	public void receivedGroupMessagesChangeTheStoredGroups() throws Exception {
		final String a = peer("Anna");
		final String b = peer("Bert");
		final Group g = new Group(a, ids(a, b, own), "Theirs", "");
		// Peer 0 is Anna, the admin, who sends the invite, edit and delete; the leave comes from
		// peer 1, Bert.
		deliver(0, "GroupInviteMessage", g);
		waitFor(g, Arrays.asList(a, b, own), "Theirs");
		g.setName("Renamed");
		deliver(0, "GroupEditedMessage", g);
		waitFor(g, Arrays.asList(a, b, own), "Renamed");
		deliver(1, "GroupLeaveMessage", g);
		// Bert's leave removes only Bert, and the name stays as last edited.
		waitFor(g, Arrays.asList(a, own), "Renamed");
		deliver(0, "GroupDeleteMessage", g);
		// After the delete message, the group is gone from the database.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.dbController.getGroup(g.getId()) == null;
			}
		});
	}

	@Test
	public void broadcastListIsCreatedEditedAndDeleted() throws Exception {
		String a = peer("Anna");
		String b = peer("Bert");
		String c = peer("Cleo");
		// Drawer entry 2 opens the broadcast lists.
		drawer(2).findViewById(R.id.add_broadcastlist_button).performClick();
		idle();
		fill(R.id.broadcastlistNameField, "News", R.id.broadcastlistform_save_edit_button, 0, 1);
		// Unlike a group, a broadcast list does not hold the app's own id.
		assertEquals(Arrays.asList(a, b), main.dbController.loadBroadcastlists().get(0).getIdList());
		contextItem(R.id.broadcastlist_list_content_frame, 0, R.string.editContextBroadcast);
		// Unticks Anna in row 0 and ticks Cleo in row 2.
		fill(R.id.broadcastlistNameField, "Newer", R.id.broadcastlistform_save_edit_button, 0, 2);
		List<Broadcastlist> lists = main.dbController.loadBroadcastlists();
		assertEquals(1, lists.size());
		assertEquals("Newer", lists.get(0).getName());
		assertEquals(Arrays.asList(b, c), lists.get(0).getIdList());
		contextItem(R.id.broadcastlist_list_content_frame, 0, R.string.deleteContextBroadcast);
		assertTrue(main.dbController.loadBroadcastlists().isEmpty());
	}

	@Test
	public void leftBroadcastListTakesNoMenuItemOfTheNextScreen() throws Exception {
		String a = peer("Anna");
		main.dbController.saveBroadcastlist(new Broadcastlist(ids(a, peer("Bert")), "News", ""));
		drawer(2);
		ListView list = listOf(R.id.broadcastlist_list_content_frame);
		// Clicking a broadcast list opens a dialog, which is dismissed here to leave the screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		ShadowDialog.getLatestDialog().dismiss();
		drawer(0);
		// The contact list's context menu opens Anna's chat, and afterwards the latest dialog,
		// which is that menu, must be closed.
		contextItem(R.id.contact_list_content_frame, 0, R.string.openContext);
		assertEquals(a, ((ChatFragment) app.shownFragment()).getCurrentId());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void broadcastSendsOneMessagePerMemberStoredInItsChat() throws Exception {
		String a = peer("Anna");
		String b = peer("Bert");
		main.dbController.saveBroadcastlist(new Broadcastlist(ids(a, b), "News", ""));
		drawer(2);
		ListView list = listOf(R.id.broadcastlist_list_content_frame);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		// The broadcast dialog is an AlertDialog whose custom view is the text field.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("hello all");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitGot(2);
		for (String p : new String[] { a, b }) {
			// For a broadcast, the second field is the app's own id, not a group id.
			assertEquals(1, count(p, "TextMessage\0" + own + "\0"));
			List<edu.kit.pse.alushare.control.message.Message> stored = main.dbController
					.loadAllMessages(new SingleChat(null, main.dbController, main.dbController.getContact(p)));
			assertEquals(1, stored.size());
		}
		// the delivered copies leave nothing to be sent again
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// reTrySendMessages returns null once no message is waiting to be sent.
				return main.dbController.reTrySendMessages() == null;
			}
		});
	}

	@Test
	public void contactChatPingsAndSendsText() throws Exception {
		String a = peer("Anna");
		drawer(0);
		ListView contacts = listOf(R.id.contact_list_content_frame);
		// Opening a contact's chat makes the app send that contact a ping, checked just below.
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		idle();
		waitGot(1);
		assertEquals(1, count(a, "PingMessage\0" + own + "\0"));
		View chat = send("hi Anna");
		waitGot(2);
		// got.get(1) is the text after the ping, for example "id|TextMessage\0own\01234\0hi Anna",
		// where the digits are the time field.
		assertTrue(got.get(1).matches(a + "\\|TextMessage\0" + own + "\0\\d+\0hi Anna"));
		assertEquals(1, ((ListView) chat.findViewById(R.id.messagesContainer)).getAdapter().getCount());
		assertEquals(1, main.dbController.loadAllMessages(main.dbController.getChat(a)).size());
	}

	@Test
	public void groupChatSendsTextToAllMembersButSelf() throws Exception {
		String a = peer("Anna");
		String b = peer("Bert");
		Group g = new Group(own, ids(a, b, own), "Team", "");
		main.dbController.saveGroup(g);
		drawer(1);
		ListView groups = listOf(R.id.group_list_content_frame);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		idle();
		// Opening the group chat pings each member other than the app, two in all.
		waitGot(2);
		assertEquals(1, count(a, "PingMessage"));
		assertEquals(1, count(b, "PingMessage"));
		View chat = send("hi team");
		waitGot(4);
		// Group texts carry the group id as their second field.
		assertEquals(1, count(a, "TextMessage\0" + g.getId() + "\0"));
		assertEquals(1, count(b, "TextMessage\0" + g.getId() + "\0"));
		assertEquals(1, ((ListView) chat.findViewById(R.id.messagesContainer)).getAdapter().getCount());
		List<edu.kit.pse.alushare.control.message.Message> stored = main.dbController
				.loadAllMessages(main.dbController.getChat(g.getId()));
		assertEquals(1, stored.size());
		// The app's own id is not among the receivers still to be sent to.
		assertFalse(stored.get(0).getNeedsToBeSendTo().contains(own));
	}

	/** A peer app's PTP, stored as a contact of the app; returns its id. */
	private String peer(String name) throws Exception {
		// Each peer gets its own new folder and so its own hidden service and identifier.
		PTP p = new PTP(tmp.newFolder().getPath(), 0, 0, 0, "hs");
		peers.add(p);
		// A one-element array, so the listener built before the identifier is known can read it
		// later.
		final String[] id = new String[1];
		p.setListener(new ReceiveListenerAdapter() {
			@Override
			public void receivedMessage(Message m) {
				got.add(id[0] + "|" + m.content);
			}
		});
		// The identifier is only read after reuseHiddenService.
		p.reuseHiddenService();
		id[0] = p.getIdentifier().toString();
		main.dbController.saveContact(new Contact(id[0], name, "", false));
		return id[0];
	}

	/** Sends a group message from the peer to the app, as a peer app's Network would. */
	private void deliver(int peer, String type, Group g) {
		// Content is type, group id and send time joined by NUL, then the invite message's text
		// for the group; the four group message types differ only in the first field.
		String content = type + "\0" + g.getId() + "\0" + new Date().getTime() + "\0"
				+ new GroupInviteMessage(own, g.getId(), new Date(), g).getText();
		// The empty send listener ignores the outcome; callers wait on the database.
		peers.get(peer).sendMessage(new Message(1, content, new Identifier(own)), 10000,
				new SendListenerAdapter() {
				});
	}

	/**
	 * Polls until the stored group has exactly these members in this order and this name.
	 */
	private void waitFor(final Group g, final List<String> members, final String name) {
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Group stored = main.dbController.getGroup(g.getId());
				return stored != null && stored.getIdList().equals(members) && stored.getName().equals(name);
			}
		});
	}

	private static List<String> ids(String... ids) {
		// Copies into a resizable ArrayList, unlike the fixed-size list from Arrays.asList.
		return new ArrayList<String>(Arrays.asList(ids));
	}

	private int count(String peer, String prefix) {
		int n = 0;
		for (String m : got) {
			// The "peer|" prefix keeps the same content received by another peer out of the count.
			n += m.startsWith(peer + "|" + prefix) ? 1 : 0;
		}
		return n;
	}

	private void waitGot(final int n) {
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// At least n, so extra messages do not keep it waiting.
				return got.size() >= n;
			}
		});
	}

	private static void idle() {
		// Runs the tasks pending on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a drawer entry and returns the view of the screen it opens. */
	private View drawer(int position) {
		app.settleDrawer(true);
		ListView entries = (ListView) main.findViewById(R.id.left_drawer_list);
		entries.performItemClick(entries.getChildAt(position), position, position);
		app.settleDrawer(false);
		// The screen's view is read only after the second settleDrawer call.
		return app.shownFragment().getView();
	}

	private void show(android.app.Fragment fragment) {
		main.switchFragment(fragment);
		idle();
	}

	private ListView listOf(int frame) {
		// The list of a list fragment has the id android.R.id.list inside its frame.
		return (ListView) main.findViewById(frame).findViewById(android.R.id.list);
	}

	/** Types the name, ticks or unticks the rows and clicks save on the shown form. */
	private void fill(int nameField, String name, int save, int... rows) {
		View form = app.shownFragment().getView();
		((EditText) form.findViewById(nameField)).setText(name);
		ListView list = (ListView) form.findViewById(R.id.checkableContactList);
		for (int row : rows) {
			// A click toggles the box, so a row that comes ticked gets unticked.
			list.getChildAt(row).findViewById(R.id.contactListCheckBox).performClick();
		}
		form.findViewById(save).performClick();
		idle();
	}

	/** Long-clicks a row of the list in the frame, picks the menu entry; returns all entries. */
	private List<String> contextItem(int frame, int row, int title) {
		// The long click opens the context menu as a dialog, which idle lets appear.
		listOf(frame).getChildAt(row).performLongClick();
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(items.getAdapter().getItem(i).toString());
		}
		int i = titles.indexOf(main.getString(title));
		items.performItemClick(null, i, i);
		idle();
		// All titles are returned so callers can check which entries were offered.
		return titles;
	}

	/** Types the text into the shown chat and clicks send. */
	private View send(String text) {
		View chat = app.shownFragment().getView();
		((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
		chat.findViewById(R.id.chatSendButton).performClick();
		// Idles so the send has run before the caller checks messages or the list.
		idle();
		return chat;
	}
}

/*
 * Drives the drawer, own-id sharing, NFC and contact management through MainActivity as a user
 * would, with clicks, key events, context menus and activity results. The app opens on the
 * tutorial until it has an own id, so most tests first switch to the chat list through
 * startOnChatList. The helpers key, fillAndSave and contextItem each end with waitFor(() -> true),
 * so work posted to the main looper has run before the checks. ChatlistTest reuses contextItem.
 */
package edu.kit.pse.alushare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drawer, own id and contacts, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DrawerContactsTest {
	private final AppRunner app = new AppRunner();

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Switches away from the tutorial that start shows, so BACK and the drawer act from the chat
	 * list.
	 */
	private MainActivity startOnChatList() {
		MainActivity main = app.start();
		main.switchFragment(ChatlistFragment.newInstance());
		AppRunner.waitFor(() -> true);
		return main;
	}

	/**
	 * Calls onKeyDown directly with only a key-down; backOnChatListAsksBeforeLeaving instead
	 * dispatches both down and up.
	 */
	private void key(int code) {
		app.activity.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		AppRunner.waitFor(() -> true);
	}

	@Test
	public void drawerOpensEntriesShowsIdAndBackReturns() {
		MainActivity main = startOnChatList();
		// The order must match the drawer list: position i opens screens[i].
		Class<?>[] screens = { ContactListFrameFragment.class, GroupListFrameFragment.class,
				BroadcastlistListFrameFragment.class, SettingsFragment.class, InformationFragment.class };
		ListView list = (ListView) main.findViewById(R.id.left_drawer_list);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		for (int i = 0; i < screens.length; i++) {
			app.settleDrawer(true);
			TextView id = (TextView) main.findViewById(R.id.left_drawer_id_textfield);
			// The drawer's id text ends with the own identifier and may carry a prefix.
			assertTrue(id.getText().toString().endsWith(main.getOwnIdentifier()));
			list.performItemClick(null, i, i);
			AppRunner.settle(drawer);
			assertEquals(screens[i], app.shownFragment().getClass());
			// From each drawer screen, BACK returns to the chat list.
			key(KeyEvent.KEYCODE_BACK);
			assertTrue(app.shownFragment() instanceof ChatlistFragment);
		}
		// BACK on the chat list opens the exit dialog instead of leaving.
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.exit_dialog_text), shadowOf(exit).getMessage());
		// MENU toggles the drawer: the first press opens it and the second closes it.
		key(KeyEvent.KEYCODE_MENU);
		AppRunner.settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		key(KeyEvent.KEYCODE_MENU);
		AppRunner.settle(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void ownIdIsSharedAndPushed() {
		MainActivity main = startOnChatList();
		String id = main.getOwnIdentifier();
		main.findViewById(R.id.left_drawer_shareButton).performClick();
		// The share button starts a chooser; its EXTRA_INTENT holds the plain-text share intent.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals(main.getString(R.string.share_function_prefix) + " " + id,
				share.getStringExtra(Intent.EXTRA_TEXT));
		// The pushed message's first record carries the own id as its payload bytes.
		NdefMessage pushed = main.createNdefMessage(null);
		assertEquals(id, new String(pushed.getRecords()[0].getPayload()));
	}

	@Test
	public void ndefIntentOpensContactFormWithId() {
		String id = "abcdefghijklmnop.onion";
		Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		beam.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
				new NdefMessage(NdefRecord.createMime("text/plain", id.getBytes())) });
		// An NDEF_DISCOVERED launch opens the contact form with the beamed id filled in, and
		// saving with a name stores that contact.
		app.start(beam);
		assertTrue(app.shownFragment() instanceof ContactFormFragment);
		TextView field = (TextView) app.activity.get().findViewById(R.id.contactIDField);
		assertEquals(id, field.getText().toString());
		((TextView) app.activity.get().findViewById(R.id.contactNameField)).setText("Nina");
		app.activity.get().findViewById(R.id.contentform_save_edit_button).performClick();
		assertEquals("Nina", app.activity.get().dbController.getContact(id).getName());
	}

	@Test
	public void nfcButtonShowsDialogWhereAdapterExists() {
		// With the NFC feature present and the adapter enabled, MainActivity registers itself as
		// the push callback, and the NFC button reports that NFC is already on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(nfc).setEnabled(true);
		MainActivity main = startOnChatList();
		assertEquals(main, shadowOf(nfc).getNdefPushMessageCallback());
		main.findViewById(R.id.left_drawer_nfcButton).performClick();
		AppRunner.waitFor(() -> true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.NFCalreadyActivated), shadowOf(dialog).getMessage());
	}

	/**
	 * The contact list is a child of the shown ContactListFrameFragment, tagged with its class
	 * name.
	 */
	private ContactListFragment contactList(MainActivity main) {
		return (ContactListFragment) app.shownFragment().getChildFragmentManager()
				.findFragmentByTag(ContactListFragment.class.getName());
	}

	/**
	 * Drawer position 0 opens the contacts, as screens[0] above.
	 */
	private ContactListFragment openContacts(MainActivity main) {
		((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(null, 0, 0);
		AppRunner.waitFor(() -> true);
		return contactList(main);
	}

	/**
	 * Sets name, note and id, then presses save; all three fields must exist in the shown form.
	 */
	private void fillAndSave(String name, String note, String id) {
		MainActivity main = app.activity.get();
		((TextView) main.findViewById(R.id.contactNameField)).setText(name);
		((TextView) main.findViewById(R.id.contactNoteField)).setText(note);
		((TextView) main.findViewById(R.id.contactIDField)).setText(id);
		main.findViewById(R.id.contentform_save_edit_button).performClick();
		AppRunner.waitFor(() -> true);
	}

	private String row(ListFragment list, int position) {
		View v = list.getListAdapter().getView(position, null, list.getListView());
		return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
	}

	/** Long-presses a row and picks the context menu item with the given title. */
	static void contextItem(ListFragment list, int position, int title) {
		// Builds the menu the fragment fills on a long press, with the row position as both
		// position and id, then selects each item whose title matches the given string.
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getActivity());
		list.onCreateContextMenu(menu, list.getListView(),
				new AdapterView.AdapterContextMenuInfo(null, position, position));
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(list.getString(title))) {
				list.getActivity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
			}
		}
		AppRunner.waitFor(() -> true);
	}

	@Test
	public void addedContactIsStoredAndListed() {
		MainActivity main = startOnChatList();
		openContacts(main);
		main.findViewById(R.id.add_contact_button).performClick();
		AppRunner.waitFor(() -> true);
		// After saving, the app returns to the contact list frame, where the new contact is the
		// first row.
		fillAndSave("Alice", "work", "aaaaaaaaaaaaaaaa.onion");
		Contact stored = main.dbController.getContact("aaaaaaaaaaaaaaaa.onion");
		assertEquals("Alice", stored.getName());
		assertEquals("work", stored.getNote());
		assertTrue(app.shownFragment() instanceof ContactListFrameFragment);
		ContactListFragment list = contactList(main);
		assertEquals("Alice", row(list, 0));
	}

	@Test
	public void formRefusesEmptyNameEmptyIdAndTakenId() {
		MainActivity main = startOnChatList();
		main.dbController.saveContact(new Contact("aaaaaaaaaaaaaaaa.onion", "Alice", "", false));
		main.switchFragment(ContactFormFragment.newInstance(null));
		AppRunner.waitFor(() -> true);
		// A blank name is refused like an empty one, and then an empty id; each refusal shows its
		// own toast.
		fillAndSave(" ", "", "bbbbbbbbbbbbbbbb.onion");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.contact_no_name_entered)));
		fillAndSave("Bob", "", "");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.contact_no_id_entered)));
		assertEquals(2, ShadowToast.shownToastCount());
		// A taken id is refused with a toast naming the existing contact, and the database keeps
		// only Alice.
		fillAndSave("Bob", "", "aaaaaaaaaaaaaaaa.onion");
		assertEquals(main.getString(R.string.contact_already_exists) + " Alice",
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, main.dbController.loadContacts().size());
		assertEquals("Alice", main.dbController.getContact("aaaaaaaaaaaaaaaa.onion").getName());
	}

	@Test
	public void editKeepsIdAndDeleteRemoves() {
		MainActivity main = startOnChatList();
		String id = "aaaaaaaaaaaaaaaa.onion";
		main.dbController.saveContact(new Contact(id, "Alice", "work", false));
		contextItem(openContacts(main), 0, R.string.editContext);
		// When editing, the id field is disabled so the id cannot change.
		assertFalse(main.findViewById(R.id.contactIDField).isEnabled());
		fillAndSave("Alicia", "home", id);
		Contact edited = main.dbController.getContact(id);
		assertEquals("Alicia", edited.getName());
		assertEquals("home", edited.getNote());
		ContactListFragment list = contactList(main);
		// Deleting through the context menu removes the contact and empties the list adapter.
		contextItem(list, 0, R.string.deleteContext);
		assertNull(main.dbController.getContact(id));
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void listIsSortedByNameAndShortened() {
		MainActivity main = startOnChatList();
		// Rows come back as Alice, bob, then the long name, which is cut to a prefix followed by
		// "...".
		String longName = "zed the contact with a very long name indeed";
		main.dbController.saveContact(new Contact("aaaaaaaaaaaaaaaa.onion", longName, "", false));
		main.dbController.saveContact(new Contact("bbbbbbbbbbbbbbbb.onion", "bob", "", false));
		main.dbController.saveContact(new Contact("cccccccccccccccc.onion", "Alice", "", false));
		ContactListFragment list = openContacts(main);
		assertEquals("Alice", row(list, 0));
		assertEquals("bob", row(list, 1));
		String shortened = row(list, 2);
		assertTrue(shortened, shortened.endsWith("...") && shortened.length() < longName.length());
		assertTrue(longName.startsWith(shortened.substring(0, shortened.length() - 3)));
	}

	@Test
	public void scanResultFillsIdField() {
		MainActivity main = startOnChatList();
		main.switchFragment(ContactFormFragment.newInstance(null));
		AppRunner.waitFor(() -> true);
		// The QR button starts the scanner's SCAN action for a result, and the SCAN_RESULT extra
		// fills the id field.
		main.findViewById(R.id.contactForm_qrButton).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "dddddddddddddddd.onion"));
		AppRunner.waitFor(() -> true);
		assertEquals("dddddddddddddddd.onion",
				((TextView) main.findViewById(R.id.contactIDField)).getText().toString());
	}

	@Test
	public void backOnChatListAsksBeforeLeaving() {
		MainActivity main = startOnChatList();
		// Even a full key-down and key-up of BACK only shows the exit dialog; the activity is not
		// finishing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppRunner.waitFor(() -> true);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void dialogsSurviveRotation() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		startOnChatList();
		// The exit dialog is up before the first recreate; the form's NFC dialog is opened before
		// the second, and afterwards the latest dialog is still showing.
		key(KeyEvent.KEYCODE_BACK);
		app.activity.recreate();
		app.activity.get().switchFragment(ContactFormFragment.newInstance(null));
		AppRunner.waitFor(() -> true);
		app.activity.get().findViewById(R.id.contactForm_nfcButton).performClick();
		AppRunner.waitFor(() -> true);
		app.activity.recreate();
		AppRunner.waitFor(() -> true);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void formButtonsWithoutNfcOrScanner() {
		MainActivity main = startOnChatList();
		main.switchFragment(ContactFormFragment.newInstance(null));
		AppRunner.waitFor(() -> true);
		main.findViewById(R.id.contactForm_nfcButton).performClick();
		AppRunner.waitFor(() -> true);
		// With activity checking on, startActivity throws ActivityNotFoundException for an intent
		// nothing handles, as when no scanner is installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.contactForm_qrButton).performClick();
		// The two button presses together show exactly one toast, and the form stays on screen.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(app.shownFragment() instanceof ContactFormFragment);
	}

	@Test
	public void beamedFormKeepsInputAndScanOverResume() {
		Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		beam.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
				new NdefMessage(NdefRecord.createMime("text/plain", "abcdefghijklmnop.onion".getBytes())) });
		MainActivity main = app.start(beam);
		((TextView) main.findViewById(R.id.contactNameField)).setText("Nina");
		main.findViewById(R.id.contactForm_qrButton).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		// The scan result arrives while the activity is paused; after resume, the typed name is
		// kept and the id field holds the scanned id.
		app.activity.pause();
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "dddddddddddddddd.onion"));
		app.activity.resume();
		AppRunner.waitFor(() -> true);
		assertEquals("Nina", ((TextView) main.findViewById(R.id.contactNameField)).getText().toString());
		assertEquals("dddddddddddddddd.onion",
				((TextView) main.findViewById(R.id.contactIDField)).getText().toString());
	}
}

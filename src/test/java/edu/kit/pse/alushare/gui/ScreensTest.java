/*
 * Drives the app's MainActivity under Robolectric through an AppRunner and checks what its screens
 * show: a chat's message rows, the QR codes, the tutorial pager and its menu, the settings list
 * with its effect on chat background and notifications, and the information screen. Most tests
 * begin with startWithBob, which starts the activity, switches to the chat list and stores one
 * contact with an empty chat through the activity's database controller. Screens are switched in
 * with show, and idle runs after every switch or click so the views exist before they are looked
 * up. tearDown stops the runner after each test.
 */
package edu.kit.pse.alushare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.control.message.TextMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The screens of package gui, each driven from the app's start: chat rows, QR codes, tutorial,
 * settings and the information screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Sixteen characters before ".onion", the form of an identifier; it serves both as Bob's
	 * contact id and as the third argument of the saved messages.
	 */
	private static final String BOB = "bobbobbobbobbobb.onion";
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test gets its own runner.
	 */
	private final AppRunner app = new AppRunner();
	/**
	 * Set by app.start() or startWithBob; the helpers below read it, so every test sets it first.
	 */
	private MainActivity main;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void chatShowsReceivedAndSentMessagesInOrder() {
		Contact bob = startWithBob();
		String own = main.getOwnIdentifier();
		DatabaseController db = main.dbController;
		long now = System.currentTimeMillis();
		// the sent message is stored first but is the newer one
		db.saveMessage(new TextMessage(own, Arrays.asList(BOB), BOB, new Date(now), "Hi Bob"));
		// One minute (60000 ms) older than the sent one, so the list must put it at position 0 and
		// the sent message at 1, by date rather than by the order of saving.
		db.saveMessage(new TextMessage(BOB, Arrays.asList(own), BOB, new Date(now - 60000), "Hi"));
		show(ChatFragment.newInstance(bob));

		ListView list = (ListView) main.findViewById(R.id.messagesContainer);
		assertEquals(2, list.getAdapter().getCount());
		View received = list.getAdapter().getView(0, null, list);
		View sent = list.getAdapter().getView(1, null, list);
		assertEquals("Hi", text(received, R.id.txtMessage));
		// A received row's info line must not begin with the "me" label that marks the user's own
		// messages.
		assertFalse(text(received, R.id.txtInfo).startsWith(main.getString(R.string.chatwindow_me)));
		assertEquals(R.drawable.in_message_bg, background(received));
		assertTrue(text(sent, R.id.txtMessage).startsWith("Hi Bob"));
		assertTrue(text(sent, R.id.txtInfo).startsWith(main.getString(R.string.chatwindow_me) + " "));
		assertEquals(R.drawable.out_message_bg, background(sent));
		// Only the sent row is checked for right gravity of its content.
		assertEquals(Gravity.RIGHT,
				((LinearLayout.LayoutParams) sent.findViewById(R.id.content).getLayoutParams()).gravity);
	}

	@Test
	public void qrCodesDecodeToOwnAndContactId() throws Exception {
		startWithBob();
		// The QR button sits in the drawer, so the drawer is opened first; settling afterwards
		// lets the drawer's move finish before the shown fragment is checked.
		app.settleDrawer(true);
		main.findViewById(R.id.left_drawer_qrButton).performClick();
		AppRunner.settle((DrawerLayout) main.findViewById(R.id.drawer_layout));
		assertTrue(app.shownFragment() instanceof QRCodeFragment);
		assertEquals(main.getOwnIdentifier(), decodeQrCode());

		// The same fragment, given a contact's id, must encode that id instead of the user's own.
		show(QRCodeFragment.newInstance(BOB));
		assertEquals(BOB, decodeQrCode());
	}

	@Test
	public void tutorialPagesAndFinishesOnChatList() {
		main = app.start();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ShadowActivity activity = shadowOf(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertTrue(app.shownFragment() instanceof TutorialFragment);
		// The drawer stays locked closed while the tutorial is shown.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

		// Seven clicks on Next move the pager from slide 0 to slide 7, the last one, where the
		// title turns to Finish.
		for (int i = 0; i < 7; i++) {
			assertEquals("Next", activity.getOptionsMenu().findItem(R.id.action_next).getTitle());
			activity.clickMenuItem(R.id.action_next);
			idle();
		}
		assertEquals(7, pager.getCurrentItem());
		assertEquals(main.getString(R.string.tut_text_widget), slideText(pager));
		assertEquals("Finish", activity.getOptionsMenu().findItem(R.id.action_next).getTitle());
		// Previous goes back to slide 6 and the title returns to Next.
		activity.clickMenuItem(R.id.action_previous);
		idle();
		assertEquals(6, pager.getCurrentItem());
		assertEquals(main.getString(R.string.tut_text_exit_dialog), slideText(pager));
		assertEquals("Next", activity.getOptionsMenu().findItem(R.id.action_next).getTitle());

		// The first Next returns to slide 7; the second one, now Finish, leaves the tutorial for
		// the chat list and unlocks the drawer.
		activity.clickMenuItem(R.id.action_next);
		idle();
		activity.clickMenuItem(R.id.action_next);
		idle();
		assertTrue(app.shownFragment() instanceof ChatlistFragment);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
	}

	@Test
	public void settingsChangeChatBackgroundSoundAndStartTutorial() throws Exception {
		Contact bob = startWithBob();
		DatabaseController db = main.dbController;
		SettingsFragment settings = SettingsFragment.newInstance();
		show(settings);

		// background from the gallery: the picked picture is drawn behind the chat
		File png = File.createTempFile("background", ".png");
		png.deleteOnExit();
		// A 7 by 5 picture; its width of 7 is checked on the drawn bitmap later, which shows that
		// the picked file, and not another image, is behind the chat.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		// Position 0 starts a chooser for a result; the picked file's Uri is fed back as that
		// result, and its path must end up as the stored background.
		clickSetting(settings, 0);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(png.getPath(), db.loadSettings().getBackground());
		Drawable drawn = chatBackground(bob);
		assertEquals(7, ((BitmapDrawable) drawn).getBitmap().getWidth());

		// no background: plain white
		show(settings = SettingsFragment.newInstance());
		clickSetting(settings, 1);
		// Position 1 stores an empty background, which the chat draws as plain white.
		assertEquals("", db.loadSettings().getBackground());
		assertEquals(Color.WHITE, ((ColorDrawable) chatBackground(bob)).getColor());

		// notification sound off and on again; a notification then plays no sound or the defaults
		show(settings = SettingsFragment.newInstance());
		// Position 2 toggles muting, each time with a toast; a notification then carries defaults
		// 0 while muted and DEFAULT_ALL otherwise.
		clickSetting(settings, 2);
		assertTrue(db.getSettingsMuted());
		assertEquals(main.getString(R.string.NotificiationSoundNotAllowed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, notificationDefaults());
		clickSetting(settings, 2);
		assertFalse(db.getSettingsMuted());
		assertEquals(main.getString(R.string.NotificationSoundAllowed), ShadowToast.getTextOfLatestToast());
		assertEquals(Notification.DEFAULT_ALL, notificationDefaults());

		// Position 3 starts the tutorial again, which locks the drawer once more.
		clickSetting(settings, 3);
		assertTrue(app.shownFragment() instanceof TutorialFragment);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
	}

	@Test
	public void tutorialShownAgainAfterRecreation() {
		main = app.start();
		// Recreation destroys the old activity, so main is read again from app.activity before the
		// pager is looked up.
		app.activity.recreate();
		idle();
		main = app.activity.get();
		assertEquals(main.getString(R.string.tut_text_start), slideText((ViewPager) main.findViewById(R.id.pager)));
	}

	@Test
	public void fileFromAProviderWithoutPathFailsWithToast() {
		Contact bob = startWithBob();
		ChatFragment chat = ChatFragment.newInstance(bob);
		show(chat);
		// A content Uri of the media provider, handed in directly with request code 1; sending it
		// must end in a toast beginning "Sending File failed".
		chat.onActivityResult(1, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/file/7")));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sending File failed"));
	}

	@Test
	public void informationOpensFromDrawer() {
		startWithBob();
		app.settleDrawer(true);
		ListView drawerList = (ListView) main.findViewById(R.id.left_drawer_list);
		// Row 4 of the drawer list opens the information screen; the row's view, position and id
		// are passed as a click would pass them.
		drawerList.performItemClick(drawerList.getChildAt(4), 4, 4);
		AppRunner.settle((DrawerLayout) main.findViewById(R.id.drawer_layout));
		assertTrue(app.shownFragment() instanceof InformationFragment);
		View screen = app.shownFragment().getView();
		assertEquals(main.getString(R.string.informations), main.getActionBar().getTitle());
		assertEquals(main.getString(R.string.messenger_discription), text(screen, R.id.messenger_discription));
		assertEquals(main.getString(R.string.tor_discription_text), text(screen, R.id.tor_discrption));
		// getCreatedFromResId gives the resource id the logo drawable was loaded from.
		assertEquals(R.drawable.tor_logo,
				shadowOf(((ImageView) screen.findViewById(R.id.tor_logo)).getDrawable()).getCreatedFromResId());
	}

	/** Starts the app, leaves the tutorial for the chat list and stores contact Bob with his chat. */
	private Contact startWithBob() {
		main = app.start();
		// Switching to the chat list skips the tutorial that app.start() shows first.
		show(ChatlistFragment.newInstance());
		Contact bob = new Contact(BOB, "Bob", "", false);
		main.dbController.saveContact(bob);
		// The chat starts with an empty message list.
		main.dbController.saveChat(new SingleChat(new ArrayList<Message>(), main.dbController, bob));
		return bob;
	}

	private void show(android.app.Fragment fragment) {
		main.switchFragment(fragment);
		idle();
	}

	private static void idle() {
		// The condition is already true, so the wait ends at its first check; tests call idle
		// after each click or switch before reading views.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int background(View row) {
		// The row's resource id of its background tells incoming from outgoing rows.
		return shadowOf(row.findViewById(R.id.contentWithBackground).getBackground()).getCreatedFromResId();
	}

	private String decodeQrCode() throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Copies the QR bitmap's pixels row by row, with a stride equal to the width, into one
		// array for ZXing.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// HybridBinarizer turns the pixels' luminance into black and white modules, and the reader
		// returns the text they encode.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)))).getText();
	}

	/** The text of the slide the pager shows. */
	private static String slideText(ViewPager pager) {
		// The pager's context is the activity; the tutorial fragment sits in content_frame.
		TutorialFragment tutorial = (TutorialFragment) ((MainActivity) pager.getContext())
				.getFragmentManager().findFragmentById(R.id.content_frame);
		// The shown page is found among the tutorial's child fragments by the tag built from its
		// index, such as "tutorialPage:7" for the last slide.
		return text(tutorial.getChildFragmentManager()
				.findFragmentByTag("tutorialPage:" + pager.getCurrentItem()).getView(), R.id.tutorial_text_frame);
	}

	private static void clickSetting(SettingsFragment settings, int position) {
		// No row view is passed; the position doubles as the item id.
		settings.getListView().performItemClick(null, position, position);
		idle();
	}

	private Drawable chatBackground(Contact contact) {
		show(ChatFragment.newInstance(contact));
		// The background is read from the root view of the chat fragment.
		return ((ViewGroup) app.shownFragment().getView()).getBackground();
	}

	/** Shows a notification for Bob's chat and returns the defaults it was built with. */
	private int notificationDefaults() {
		main.showNotification(BOB);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// showNotification posts under id 1; defaults holds the flags for sound, vibration and
		// lights.
		return shadowOf(manager).getNotification(1).defaults;
	}
}

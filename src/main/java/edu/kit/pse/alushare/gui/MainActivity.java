package edu.kit.pse.alushare.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.chat.GroupChat;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.FileMessage;
import edu.kit.pse.alushare.control.message.GroupDeleteMessage;
import edu.kit.pse.alushare.control.message.GroupEditedMessage;
import edu.kit.pse.alushare.control.message.GroupInviteMessage;
import edu.kit.pse.alushare.control.message.GroupLeaveMessage;
import edu.kit.pse.alushare.control.message.TextMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;
import edu.kit.pse.alushare.network.Network;
import edu.kit.pse.alushare.network.TorManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the main activity of the application
 * 
 */
public class MainActivity extends Activity implements
		NfcAdapter.CreateNdefMessageCallback {

	DatabaseController dbController;
	BootstrapProgressDialog bootstrapProgressDialog;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private RememberTitleActionBarDrawerToggle drawerToggle;
	private Fragment activeFragment;

	private static String ownIdentifier;

	/**
	 * These attributes are used for the connection to the network service, see
	 * the android documentation for the further explanation
	 */
	private Messenger clientService;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			clientService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, Network.MSG_REGISTER_CLIENT);
				msg.replyTo = messenger;
				clientService.send(msg);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			clientService = null;
		}
	};

	/**
	 * This attribute is used for the connection to the network service, see
	 * the android documentation for the further explanation
	 */
	private Messenger messenger = new Messenger(new IncomingHandler(
			new WeakReference<MainActivity>(this)));

	/**
	 * This attribute is used for the connection to the network service, see
	 * the android documentation for the further explanation
	 */
	private boolean bound = false;

	/**
	 * These attributes are used to display information and make navigation
	 * easier by using GUI Elements see the android documentation for the further
	 * explanation
	 */
	private ImageButton qrButton;
	private ImageButton nfcButton;
	private ImageButton shareButton;
	private TextView id_textView;
	private NotificationManager mNotifyMgr;
	private NfcAdapter mNfcAdapter;

	/**
	 * This method starts the service if it wasn't active before and sets up the
	 * database
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize network service
		if (Network.isRunning()) {
			bindService();
		} else {
			startClient();
		}

		// initialize local database
		dbController = new DatabaseController(this);
		if (!dbController.getOwnID().equals("null")) {
			ownIdentifier = dbController.getOwnID();
		}

		// initialize GUI
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		qrButton = (ImageButton) findViewById(R.id.left_drawer_qrButton);
		nfcButton = (ImageButton) findViewById(R.id.left_drawer_nfcButton);
		shareButton = (ImageButton) findViewById(R.id.left_drawer_shareButton);
		id_textView = (TextView) findViewById(R.id.left_drawer_id_textfield);
		drawerList = (ListView) findViewById(R.id.left_drawer_list);

		// Code for enabling ActionBar-Settings
		drawerList.setBackgroundColor(getResources().getColor(R.color.white));
		this.getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.black)));
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Code for enabling navigation drawer
		final String[] navigationDrawerArray = getResources().getStringArray(
				R.array.navigationDrawerArray);
		drawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_list_item, navigationDrawerArray));
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// GUI code
		drawerToggle = new RememberTitleActionBarDrawerToggle(this,
				drawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		// setting the id textfield in the MenuActivity
		id_textView.setText(getResources().getString(
				R.string.id_textView_prefix)
				+ "");
		// switches to QR code fragment
		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(QRCodeFragment.newInstance(ownIdentifier));
				drawerLayout.closeDrawer(GravityCompat.START);
			}
		});
		// shows the NFC dialog if the device has an NFC adapter
		nfcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNfcAdapter != null) {
					if (mNfcAdapter.isEnabled()) {
						NFCDialog dialog = new NFCDialog();
						dialog.show(getFragmentManager(), "nfcDialog");
					}

					else {
						NFCDialog dialog = new NFCDialog();
						dialog.show(getFragmentManager(), "nfcDialog");
					}
				}
			}
		});
		// share ID clicklistener
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.share_function_prefix) + " "
								+ ownIdentifier);
				startActivity(Intent.createChooser(shareIntent,
						"TOR network identifier"));
			}
		});
		// integration of NFC in the device
		mNotifyMgr = null;
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter != null) {
			if (mNfcAdapter.isEnabled()) {
				mNfcAdapter.setNdefPushMessageCallback(this, this);
			}
		}

		// switches to either Tutorial or Chatlist Fragment
		if (dbController.getOwnID().equals("null")) {
			switchFragment(TutorialFragment.newInstance());
		} else {
			if (savedInstanceState == null) {
				switchFragment(ChatlistFragment.newInstance());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * This method is used to prevent the user from leaving the app if he is in
	 * the Chatlist Fragment. Used to prevent form accidentally leaving
	 * 
	 * @param keyCode
	 *            the keyCode the the user entered
	 * @param event
	 *            the KeyEvent that the user entered
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (this.drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
					return true;
				} else if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.openDrawer(GravityCompat.START);
					return true;
				}
			}
			break;

		case KeyEvent.KEYCODE_BACK:
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
				return true;
			}
			// Asks if the user wants to leave the app
			if (activeFragment instanceof ChatlistFragment) {
				ExitDialog exitDialog = new ExitDialog();
				exitDialog.show(getFragmentManager(), null);
				return true;
			}
			if (activeFragment instanceof ReturnTargetFragmentInterface) {
				switchFragment(((ReturnTargetFragmentInterface) activeFragment)
						.getReturnTargetFragment());
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * switches to the given fragment
	 * 
	 * @param fragment
	 *            fragment in GUI
	 */
	public void switchFragment(Fragment fragment){
		activeFragment = fragment;
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, fragment.getClass().getName()).commit();  
		if (!(activeFragment instanceof TutorialFragment)) {
			if (TorManager.getBootstrapProcessValue() < 100) {
				bootstrapProgressDialog = new BootstrapProgressDialog(this);
			}
		}
	}

	/**
	 * Called when a menu option is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * select the item in navigationdrawer
	 * 
	 * @param position
	 *            the position of the item in the array
	 */
	private void selectItem(int position) {

		Fragment fragment = null;

		switch (position) {
		case 0:
			fragment = ContactListFrameFragment.newInstance();
			break;
		case 1:
			fragment = GroupListFrameFragment.newInstance();
			break;
		case 2:
			fragment = BroadcastlistListFrameFragment.newInstance();
			break;
		case 3:
			fragment = SettingsFragment.newInstance();
			break;
		case 4:
			fragment = InformationFragment.newInstance();
			break;
		}
		drawerToggle.setNewFragmentActivated();
		switchFragment(fragment);
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	/**
	 * Enable or disable navDrawer/ActionBarDrawerToggle
	 * 
	 * @param isEnabled
	 *            -> true == enabled false == disabled
	 */
	public void setDrawerState(boolean isEnabled) {
		if (isEnabled) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerToggle.syncState();
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.syncState();
		}
	}

	/**
	 * This method parses a given message to a {@link Message} object and sends
	 * it.
	 * 
	 * @param message
	 */
	public void send(edu.kit.pse.alushare.control.message.Message message) {
		Message msg = parseToAndroidMessage(message);
		try {
			clientService.send(msg);
		} catch (RemoteException e) {
		}
	}

	/**
	 * This method parses a given {@link edu.kit.pse.alushare.control.message.Message}
	 * to an android message.
	 * 
	 * @param message
	 * 
	 * @return androidMessage
	 */
	private Message parseToAndroidMessage(edu.kit.pse.alushare.control.message.Message message) {
		Bundle bundle = message.putIntoBundle();
		// message to be sent by the service
		Message msg = Message.obtain(null, Network.MSG_SENDMSG);
		msg.setData(bundle);
		return msg;
	}

	/**
	 * disconnects the services
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			stopClient();
		} catch (Exception e) {

		}
	}

	/**
	 * start client if it isn't already running
	 */
	private void startClient() {
		if (!Network.isRunning()) {
			Intent intent = new Intent(this, Network.class);
			startService(intent);
			bindService();
		}
	}

	/**
	 * unbinds from the network service and stops it
	 */
	private void stopClient() {
		unbindService();
		stopService(new Intent(this, Network.class));
	}

	/**
	 * bind to Service
	 */
	private void bindService() {
		bindService(new Intent(this, Network.class), mConnection,
				Context.BIND_AUTO_CREATE);
		bound = true;
	}

	/**
	 * unbind to service
	 */
	private void unbindService() {
		if (bound) {
			if (clientService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, Network.MSG_UNREGISTER_CLIENT);
					msg.replyTo = messenger;
					clientService.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(mConnection);
			bound = false;
		}
	}

	/**
	 * Handler for the network service. Receives incoming messages and passes
	 * them to the activity
	 */
	private static class IncomingHandler extends Handler {

		private final WeakReference<MainActivity> activity;

		public IncomingHandler(WeakReference<MainActivity> activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Network.MSG_RECEIVE_MESSAGE) {
				Bundle bundle = msg.getData();
				String type = bundle.getString("TYPE");
				if("TextMessage".equals(type)){
					TextMessage tmessage = (TextMessage) bundle.getSerializable("MESSAGE");
					activity.get().messageToChat(tmessage);
				} else if("PingMessage".equals(type)){
					//do nothing
				} else if("FileMessage".equals(type)){
					FileMessage filemessage = (FileMessage) bundle.getSerializable("MESSAGE");
					TextMessage fmessage = new TextMessage(filemessage.getSenderID(), filemessage.getTargetChatId(), filemessage.getDate(), "Sie haben eine Datei erhalten: " 
										  + filemessage.getFilePath() + " total space: " + filemessage.getFile().getTotalSpace() + " lenght: " + filemessage.getFile().length());
					activity.get().messageToChat(fmessage);
				} else if("GroupInviteMessage".equals(type)){
					GroupInviteMessage gimessage = (GroupInviteMessage) bundle.getSerializable("MESSAGE");
					activity.get().createGroup(gimessage);
				} else if("GroupDeleteMessage".equals(type)){
					GroupDeleteMessage gdmessage = (GroupDeleteMessage) bundle.getSerializable("MESSAGE");
					activity.get().deleteGroup(gdmessage);
				} else if("GroupEditedMessage".equals(type)){
					GroupEditedMessage gemessage = (GroupEditedMessage) bundle.getSerializable("MESSAGE");
					activity.get().editGroup(gemessage);
				} else if("GroupLeaveMessage".equals(type)){
					GroupLeaveMessage glmessage = (GroupLeaveMessage) bundle.getSerializable("MESSAGE");
					activity.get().leaveGroup(glmessage);
				}
				activity.get().updateChatList();
			} else if (msg.what == Network.MSG_IDENTIFIER) {
					// the service reports the own address
					Bundle bundle = msg.getData();
					if(activity.get().dbController.getOwnID().equals("null")){
						ownIdentifier = bundle.getString("address");
						activity.get().dbController.setOwnID(ownIdentifier);
					}	
			} else if (msg.what == Network.MSG_UPDATECHAT) {
				activity.get().updateChatHistory();
			} else {
				super.handleMessage(msg);
			}
		}
	}

	public void messageToChat(TextMessage message){
		if(dbController.getContact(message.getTargetChatId()) != null
				|| dbController.getGroup(message.getTargetChatId()) != null){
			if (dbController.getChat(message.getTargetChatId()) == null) {
				List<edu.kit.pse.alushare.control.message.Message> messages = new ArrayList<edu.kit.pse.alushare.control.message.Message>();
				Chat chat;
				if (message.getSenderID().equals(message.getTargetChatId())) {
					chat = new SingleChat(messages, dbController,
							dbController.getContact(message.getTargetChatId()));
				} else {
					chat = new GroupChat(messages, dbController, dbController
							.getGroup(message.getTargetChatId()), message
							.getTargetChatId());
				}
				dbController.saveChat(chat);
			}
			dbController.saveMessage(message);

			ChatFragment chatFragment = (ChatFragment) getFragmentManager()
					.findFragmentByTag(ChatFragment.class.getName());
			if (chatFragment != null && !chatFragment.isVisible()) {
				showNotification(message.getTargetChatId());
			}
			if (chatFragment != null
					&& chatFragment.isVisible()
					&& !chatFragment.getCurrentId().equals(
							message.getTargetChatId())) {
				showNotification(message.getTargetChatId());
			}
			if (chatFragment == null) {
				chatFragment = new ChatFragment();
				showNotification(message.getTargetChatId());
			}
			chatFragment.loadHistory();
		}
	}
	
	private void createGroup(GroupInviteMessage msg){
		Group grp = msg.getGroup();
		dbController.saveGroup(grp);
	}
	
	private void deleteGroup(GroupDeleteMessage msg){
		Group grp = msg.getGroup();
		if(dbController.getGroup(grp.getId()) != null){
			dbController.deleteGroup(grp);
		}
	}
	
	private void editGroup(GroupEditedMessage msg){
		Group grp = msg.getGroup();
		Group oldGrp = dbController.getGroup(grp.getId());
		if(oldGrp != null){
			dbController.editGroup(oldGrp, grp);
		}
	}
	
	private void leaveGroup(GroupLeaveMessage msg){
		Group grp = msg.getGroup();
		Group oldGrp = dbController.getGroup(grp.getId());
		List<String> grpIdList = null;
		boolean samecon =false;
		if (oldGrp!=null){
			 grpIdList = oldGrp.getIdList();
			 samecon = grpIdList.remove(msg.getSenderID());
		}
		if(oldGrp != null&& samecon){
			oldGrp.setIdList(grpIdList);
			dbController.editGroup(oldGrp, oldGrp);
		}
		
	}

	/**
	 * Tries to read a contact ID from an NDEF message in the intent and opens
	 * the contact form with it.
	 */
	@Override
	public void onResume() {
		Intent intent = getIntent();
		try {
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				NdefMessage message = (NdefMessage) intent
						.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
				String contactID = new String(message.getRecords()[0].getPayload());
				// a new contact: the form reads the id from the same intent in its onResume
				switchFragment(ContactFormFragment.newInstance(null));
			}
		} catch (Throwable e) {
		}
		super.onResume();
	}
	
	/**
	 * A dialog that asks the user if he wants exit the app
	 * 
	 */
	public static class ExitDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.exit_dialog_text).setPositiveButton(
					R.string.button_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							System.exit(1);
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			return builder.create();
		}
	}

	/**
	 * This listener is used for the left navdrawer. It selects items according
	 * to their list position
	 * 
	 */
	private class DrawerItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * This class represents an Actionbar drawer toggle which can remember the
	 * title and is able to change the title
	 */
	private class RememberTitleActionBarDrawerToggle extends
			ActionBarDrawerToggle {
		private CharSequence holdTitle;
		private boolean newFragmentActivated;

		/**
		 * Constructor
		 * 
		 * @param activity
		 *            the superactivity
		 * @param drawerLayout
		 *            the drawer to control
		 * @param drawerImageRes
		 *            ActionBar icon which will be displayed if drawer is closed
		 * @param openDrawerContentDescRes
		 *            ID-information about the opening of drawer
		 * @param closeDrawerContentDescRes
		 *            ID-information about the closing of drawer
		 */
		public RememberTitleActionBarDrawerToggle(Activity activity,
				DrawerLayout drawerLayout, int drawerImageRes,
				int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, drawerImageRes,
					openDrawerContentDescRes, closeDrawerContentDescRes);
		}

		/**
		 * Called when a drawer has settled in a completely open state.Remember
		 * the current actionbar title and sets own id in GUI and sets the
		 * actionbar title to the app name
		 * 
		 * @param drawerView
		 *            the drawer
		 */
		@Override
		public void onDrawerOpened(View drawerView) {
			// setting the id textfield in the MenuActivity
			id_textView.setText(getResources().getString(
					R.string.id_textView_prefix)
					+ ownIdentifier);

			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
			holdTitle = getActionBar().getTitle();
			getActionBar().setTitle(R.string.app_name);
		}

		/**
		 * Called when a drawer has settled in a completely closed state. Set
		 * the ActionBar title to the stored title unless another fragment was
		 * selected in drawer
		 * 
		 * @param view
		 *            the drawer
		 */

		@Override
		public void onDrawerClosed(View view) {
			if (!newFragmentActivated) {
				getActionBar().setTitle(holdTitle);
			} else {
				newFragmentActivated = false;
			}
		}

		public void setNewFragmentActivated() {
			newFragmentActivated = true;
		}
	}

	/**
	 * A dialog that asks if the user wants to activate NFC or not if already
	 * turned off
	 * 
	 */
	public static class NFCDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (mNfcAdapter.isEnabled()) {
				builder.setMessage(R.string.NFCalreadyActivated);
			} else {
				builder.setMessage(R.string.NFCnotActivated);
			}
			builder.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (!mNfcAdapter.isEnabled()) {
								Intent setnfc = new Intent(
										android.provider.Settings.ACTION_NFC_SETTINGS);
								startActivity(setnfc);
							}
						}
					});

			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			return builder.create();
		}
	}

	/**
	 * This class represents an dialog
	 * 
	 * Tells the user that the app is still bootstrapping trough Tor
	 */
	private class BootstrapProgressDialog extends ProgressDialog {
		/**
		 * Constructor
		 * 
		 * @param context
		 *            the superActivity
		 */
		public BootstrapProgressDialog(Context context) {
			super(context);
			init();
			startDialog();
		}

		/*
		 * real initialization of the Dialog GUI
		 */
		private void init() {
			setTitle(R.string.bootstrap_dialog_title);
			setMessage(getResources().getString(R.string.bootstrap_dialog_text));
			setIcon(R.drawable.ic_launcher);
			setCanceledOnTouchOutside(false);
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setMax(100);
			setCancelable(false);
			show();
		}

		/*
		 * start thread that updates the GUI by asking the TorManager for
		 * progress
		 */
		private void startDialog() {
			Thread updateProgressDialog = new Thread() {
				@Override
				public void run() {
					int newValue = TorManager.getBootstrapProcessValue();
					while (newValue < 100) {
						BootstrapProgressDialog.this.setProgress(newValue);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						newValue = TorManager.getBootstrapProcessValue();
					}
					if (newValue == 100) {
						BootstrapProgressDialog.this.dismiss();
					}
				}
			};
			updateProgressDialog.start();
		}
	}

	/**
	 * This method creates a NDEF Message.
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
		String id = ownIdentifier;
		if (id == null) {
			return null;
		}
		NdefRecord ndefRecord = NdefRecord.createMime("text/plain",
				id.getBytes());
		NdefMessage ndefMessage = new NdefMessage(ndefRecord);
		return ndefMessage;
	}

	/**
	 * This method shows a notification for the given chat.
	 * 
	 * @param newNotificationChatId
	 */
	public void showNotification(String newNotificationChatId) {
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

		Chat currentChat = dbController.getChat(newNotificationChatId);
		Contact currentContact = null;
		Group currentGroup = null;
		if (currentChat instanceof SingleChat) {
			SingleChat sChat = (SingleChat) currentChat;
			currentContact = sChat.getContact();
		} else {
			currentGroup = ((GroupChat) currentChat).getGroup();
		}

		String name = "AluShare";
		if (currentContact != null) {
			name = currentContact.getName();
		} else if (currentGroup != null) {
			name = currentGroup.getName();
		}
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true).setContentIntent(resultPendingIntent);
		int unreadMessages = countUnreadMessages();
		if (unreadMessages > 1) {
			mBuilder.setContentTitle(getString(R.string.app_name))
					.setContentText(
							getString(R.string.manyMessagesNotification))
					.setNumber(unreadMessages);
		} else if (unreadMessages == 1) {
			int listSize = currentChat.getMessages().size();
			TextMessage lastMsg = (TextMessage) currentChat.getMessages().get(
					listSize - 1);
			mBuilder.setContentTitle(name).setContentText(lastMsg.getText());

		}
		int mNotificationId = 1;
		if (!dbController.getSettingsMuted()) {
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
		}
		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}

	/**
	 * This method counts the unread messages at the end of each chat
	 * 
	 * @return int counter
	 */
	private int countUnreadMessages() {
		int counter = 0;
		List<Chat> chatlist = dbController.loadChats();
		if (!chatlist.isEmpty()) {
			for (int i = 0; i < chatlist.size(); i++) {
				Chat chat = chatlist.get(i);
				for (int k = (chat.getMessages().size() - 1); k >= 0; k--) {
					if (!chat.getMessages().get(k).isRead()) {
						counter++;
					} else {
						break;
					}

				}
			}
			return counter;
		} else {
			return counter;
		}
	}

	/**
	 * Updates the Listview in the Chatlist.
	 */
	private void updateChatList() {
		if (activeFragment instanceof ChatlistFragment) {
			((ChatlistFragment) activeFragment).updateList();
		}
	}
	
	/**
	 * Updates the ChatHistory in ChatFragment.
	 * This should only be used when there is a on going chat in ChatFragment
	 */
	private void updateChatHistory() {
		if (activeFragment instanceof ChatFragment) {
			((ChatFragment) activeFragment).loadHistory();
		}
	}

	/**
	 * Returns the Identifier of the Device
	 * 
	 * @return String ownIdentifier
	 */
	public String getOwnIdentifier() {
		return ownIdentifier;
	}

	/**
	 * Returns true if the NfC-Adapter is enabled.
	 * 
	 * @return true interface enabled
	 */
	public boolean getmNfcAdapter() {
		return mNfcAdapter.isEnabled();
	}
}

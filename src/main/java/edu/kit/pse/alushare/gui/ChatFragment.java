package edu.kit.pse.alushare.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.Settings;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.chat.GroupChat;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.FileMessage;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.control.message.PingMessage;
import edu.kit.pse.alushare.control.message.TextMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Shows one chat, either with a Contact or with a Group, depending on which argument newInstance
 * stored. Pressing back returns to the chat list.
 */
public class ChatFragment extends Fragment implements ReturnTargetFragmentInterface {
	private ListView messagesContainer;
	private EditText messageET;
	private Button sendBtn;

	private Contact currentContact;
	private Group currentGroup;
	private Chat currentChat;
	private ChatAdapter adapter;
	private DatabaseController dbController;
	private String ownIdentifier;

	private String currentId;

	/**
	 * Starts a new instance of {@link ChatFragment} for a
	 * {@link Contact}.
	 *
	 * @param currentContact The {@link Contact}, for whom a new chat
	 *                       is opened.
	 */
	public static ChatFragment newInstance(Contact currentContact) {
		ChatFragment chatFragment = new ChatFragment();

		Bundle bundle = new Bundle();
		// This key must match the one onCreateView reads back. Only one of the two keys is ever
		// set per instance.
		bundle.putSerializable("currentContact", currentContact);
		chatFragment.setArguments(bundle);

		return chatFragment;
	}

	/**
	 * Starts a new instance of {@link ChatFragment} for a
	 * {@link Group}.
	 *
	 * @param currentGroup The {@link edu.kit.pse.alushare.control.Group},
	 *                     for which a new chat is opened.
	 */
	public static ChatFragment newInstance(Group currentGroup) {
		ChatFragment chatFragment = new ChatFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("currentGroup", currentGroup);
		chatFragment.setArguments(bundle);

		return chatFragment;
	}

	/**
	 * Builds the view of the chosen chat, sets its background and pings
	 * the chat partners.
	 *
	 * @return Returns the view of the chat.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		dbController = ((MainActivity) getActivity()).dbController;
		Settings prefs = dbController.loadSettings();
		String backgroundPath = prefs.getBackground();
		// An empty stored path means the default white background. If the image is missing or
		// cannot be decoded, or loading it throws, the path is cleared in the settings, so later
		// opens go straight to white instead of retrying.
		if(!backgroundPath.equals("")) {
			try {
				Drawable background = Drawable.createFromPath(backgroundPath);
				if (background == null) {
					throw new IllegalArgumentException("Cannot load background " + backgroundPath);
				}
				view.setBackground(background);
			} catch(Throwable e) {
				view.setBackgroundColor(getResources().getColor(R.color.white));
				prefs.setBackground("");
				dbController.saveSettings(prefs);
			}
		}
		else {
			view.setBackgroundColor(getResources().getColor(R.color.white));
		}
		// The key that was not set yields null here. If both keys were present, the group branch
		// runs second and its id, title and chat win.
		currentContact = (Contact) getArguments().getSerializable(
				"currentContact");
		currentGroup = (Group) getArguments().getSerializable("currentGroup");
		PingMessage ping = null;
		List<String> needsToBeSentTo = new ArrayList<>();
		Date date = new Date();
		ownIdentifier = ((MainActivity) getActivity())
				.getOwnIdentifier();
		if (currentContact != null) {
			currentId = currentContact.getId();
			getActivity().getActionBar().setTitle(currentContact.getName());
			currentChat = dbController.getChat(currentContact.getId());
			// A single chat pings just the contact. A group pings the group's whole id list, and
			// the own id is not removed here.
			needsToBeSentTo.add(currentContact.getId());
			ping = new PingMessage(ownIdentifier, needsToBeSentTo, ownIdentifier,
					date);
		}
		if (currentGroup != null) {
			currentId = currentGroup.getId();
			getActivity().getActionBar().setTitle(currentGroup.getName());
			currentChat = dbController.getChat(currentGroup.getId());
			needsToBeSentTo = currentGroup.getIdList();
			ping = new PingMessage(ownIdentifier, needsToBeSentTo, ownIdentifier,
					date);
		}

		((MainActivity) getActivity()).send(ping);
		return view;
	}

	/**
	 * Creates the {@link ChatFragment}s {@link Menu}.
	 *
	 * @param menu     The chat menu.
	 * @param inflater The object to display the menu on the screen.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_chat, menu);
	}

	/**
	 * Enables the options menu of the chat.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Initializes fragment components by calling the respective functions.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The views are looked up through the activity, so this runs in onStart, after this
		// fragment's view is attached.
		initControls();
	}

	/**
	 * Reloads the message history and shows the keyboard.
	 */
	public void onResume() {
		// History was already loaded in onStart. Each load builds a new adapter, so loading again
		// replaces the rows instead of duplicating them.
		loadHistory();
		messageET.setFocusableInTouchMode(true);
		messageET.requestFocus();
		InputMethodManager lManager = (InputMethodManager) getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		lManager.showSoftInput(messageET, 0);
		super.onResume();
	}

	/**
	 * Defines what happens on actions in the menu.
	 *
	 * @param item The selected MenuItem.
	 * @return Returns boolean.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.action_sendFile:
				getFileFromStorage();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Initializes controls by loading set components.
	 */
	private void initControls() {
		messagesContainer = (ListView) getActivity().findViewById(R.id.messagesContainer);
		messageET = (EditText) getActivity().findViewById(R.id.messageEdit);
		sendBtn = (Button) getActivity().findViewById(R.id.chatSendButton);
		loadHistory();

		sendBtn.setOnClickListener(new View.OnClickListener() {
			/**
			 * Sends the message.
			 * @param v The view.
			 */
			@Override
			public void onClick(View v) {
				String messageText = messageET.getText().toString();
				// Nothing happens for empty input or while there is no chat yet.
				if(!TextUtils.isEmpty(messageText) && currentChat != null) {
					List<String> needsToBeSendTo = currentChat.getTargetIDs();
					Date date = new Date();

					//Delete the own id from list, if group
					if(currentGroup != null) {
						needsToBeSendTo.remove(((MainActivity) getActivity()).getOwnIdentifier());
					}

					TextMessage message = new TextMessage(((MainActivity) getActivity())
							.getOwnIdentifier(), needsToBeSendTo, currentChat.getChatId(), date, messageText);
					// The input is cleared before sending. The message is saved as read so it
					// never counts as unread in the chat list.
					messageET.setText("");
					sendMessage(message);
					message.setRead(true);
					dbController.saveMessage(message);
					displayMessage(message);
				}
			}
		});
	}

	/**
	 * Sends a message.
	 *
	 * @param msg the message to be sent
	 */
	public void sendMessage(TextMessage msg) {
		adapter.getMain().send(msg);
	}

	/**
	 * Displays an incoming Message.
	 *
	 * @param message The message.
	 */
	public void displayMessage(TextMessage message) {
		// Own messages whose recipient list is non-null and empty get a check mark on a new line.
		// This changes the message object's text itself.
		if(message.getNeedsToBeSendTo() != null && message.getNeedsToBeSendTo().isEmpty() && message.getSenderID().equals(ownIdentifier)) {
			String oldText = message.getText();
			message.setText(oldText + "\n" + "\u2714");
		}
		adapter.add(message);
		adapter.notifyDataSetChanged();
		scroll();
	}

	/**
	 * Scrolls to the last position of the ListView.
	 */
	private void scroll() {
		// Selects the last row so the newest message is visible.
		messagesContainer.setSelection(messagesContainer.getCount() - 1);
	}

	/**
	 * Loads the chat history.
	 */
	public void loadHistory() {
		List<TextMessage> sortedMessages = new ArrayList<>();
		if (currentContact != null) {
			List<Message> contactChatList = new ArrayList<>();

			//Try if Chat is existing, otherwise create new one (including saving)
			boolean chatExists = false;
			// A NullPointerException from loading is taken to mean there is no stored chat. A new
			// empty chat is then created and saved, and the history stays empty.
			try {
				contactChatList = dbController.loadAllMessages(currentChat);
				chatExists = true;
			}
			catch(NullPointerException npe) {}
			if(!chatExists) {
				List<Message> messages = new ArrayList<>();
				SingleChat chat = new SingleChat(messages, dbController, currentContact);
				dbController.saveChat(chat);
				currentChat = chat;
			}

			// A fresh adapter per load drops all previously shown rows.
			this.adapter = new ChatAdapter(getActivity(), new ArrayList<TextMessage>());
			messagesContainer.setAdapter(adapter);

			for (int j = 0; j < contactChatList.size(); j++) {
				// Every stored message of a chat is assumed to be a TextMessage. Any other type
				// throws ClassCastException here.
				TextMessage message = (TextMessage) contactChatList.get(j);
				sortedMessages.add(message);
			}
		} else if (currentGroup != null) {
			List<Message> groupChatList = new ArrayList<>();

			//Try if Chat is existing, otherwise create new one (including saving)
			boolean chatExists = false;
			try {
				groupChatList = dbController.loadAllMessages(currentChat);
				chatExists = true;
			}
			catch(NullPointerException npe) {}
			if(!chatExists) {
				List<Message> messages = new ArrayList<>();
				GroupChat gChat = new GroupChat(messages, dbController, currentGroup, currentGroup.getId());
				dbController.saveChat(gChat);
				currentChat = gChat;
			}

			this.adapter = new ChatAdapter(getActivity(), new ArrayList<TextMessage>());
			messagesContainer.setAdapter(adapter);

			for (int j = 0; j < groupChatList.size(); j++) {
				TextMessage message = (TextMessage) groupChatList.get(j);
				sortedMessages.add(message);
			}

		}
		// Sorts oldest first, so the newest message ends up at the bottom where scroll() lands.
		Collections.sort(sortedMessages, new Comparator<TextMessage>() {
			@Override
			public int compare(TextMessage c1, TextMessage c2) {
				int compareValue = c1.getDate().compareTo((c2.getDate()));

				return compareValue;
			}
		});
		for (int i = 0; i < sortedMessages.size(); i++) {
			TextMessage message = sortedMessages.get(i);
			displayMessage(message);

		}

		markMessagesAsRead();
	}

	/**
	 * Marks messages as read.
	 */
	private void markMessagesAsRead() {
		Fragment chatFragment = null;
		List<Message> listOfMessages = null;
		try {
			// Messages are marked read only while a fragment tagged with this class's name is
			// visible. An exception during the lookup leaves that fragment null and skips marking.
			chatFragment = getActivity().getFragmentManager().findFragmentByTag(ChatFragment.class.getName());
			 listOfMessages = dbController.loadAllMessages(currentChat);
		} catch (NullPointerException npe) {

		}
		if(chatFragment != null && chatFragment.isVisible() && !listOfMessages.isEmpty()) {
			dbController.setAllMessagesToRead(currentChat.getChatId());
		}
	}

	/**
	 * Opens a file picker to choose a file to be sent.
	 */
	private void getFileFromStorage() {

		// The picker only opens when external storage is mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getActivity(), R.string.warning_no_sd_card_mounted, Toast.LENGTH_SHORT).show();
		} else {
			Intent fileintent = new Intent(Intent.ACTION_GET_CONTENT);
			fileintent.setType("*/*");
			try {
				// Request code 1 must match the check in onActivityResult.
				startActivityForResult(fileintent, 1);
			} catch (ActivityNotFoundException e) {
				Log.e("tag", "No activity can handle picking a file. Showing alternatives.");
			}
		}
	}

	/**
	 * Resolves the path of the picked file and sends the file to the chat.
	 * @param requestCode The requestCode for Uri.
	 * @param resultCode The resultCode for Uri.
	 * @param data      The Uri.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks return no data or a different code and are ignored.
		if(data != null && requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();

			Log.d("","getPath() " + uri.getPath());
			Log.d("","getEncodedPath() " + uri.getEncodedPath());
			Log.d("","getScheme() " + uri.getScheme());
			String path = "";
			// A file URI carries the path directly. A content URI is resolved through the
			// MediaStore DATA column.
			if (uri.getScheme().equals("file")) {
				path = uri.getPath();
			} else if (uri.getScheme().equals("content")) {
				path = getRealPathFromURI(getActivity(), uri);
			}
			// The path is null when the content provider has no DATA value for the URI.
			if (path != null) {
				File file = new File(path);
				String name = file.getName();

				Log.d("", path + " Hurra");
				Log.d("", "is file: " + file.exists());

				String ownID = ((MainActivity) getActivity()).getOwnIdentifier();
				List<String> idList = new ArrayList<>();
				String targetChatID = "";
				Date date = new Date();

				// Single chats are looked up by the partner's id (see getChat in onCreateView), so
				// on the receiving side this chat is keyed by the own id.
				if (currentContact != null) {
					idList.add(currentContact.getId());
					targetChatID = ownID;
				}
				if (currentGroup != null) {

					idList.addAll(currentGroup.getIdList());
					// The group list is copied and the own id removed, so the file is not sent
					// back to the sender.
					idList.remove(ownID);
					targetChatID = currentGroup.getId();
				}

				FileMessage msg = new FileMessage(ownID, idList, targetChatID, date, file, name, path);
				((MainActivity) getActivity()).send(msg);
				// Only a text note naming the file is shown and stored locally, under currentId.
				// The FileMessage itself is not saved.
				TextMessage tMsg = new TextMessage(ownID, currentId, new Date(), getString(R.string.fileSentText) + name);
				displayMessage(tMsg);
				dbController.saveMessage(tMsg);

			} else {
				Toast.makeText(getActivity(), "Sending File failed, please use the Gallery or your File Explorer!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Gets the real path from a URI.
	 * @param context The current Application Context.
	 * @param contentUri The URI that must be converted.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		// Reads the first row's DATA column; null when the provider gives no cursor, no such column
		// or no row. The cursor is closed in every case, including when the query throws.
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0 || !cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Gets the id of the recipient of the message.
	 * @return Returns the id as a String
	 */
	public String getCurrentId() {
		// Null until onCreateView has run.
		return currentId;
	}

	/**
	 * Gets the fragment to switch to from {@link ChatFragment}.
	 * @return Returns a {@link ChatlistFragment}.
	 */
	@Override
	public Fragment getReturnTargetFragment() {
		return ChatlistFragment.newInstance();
	}
}

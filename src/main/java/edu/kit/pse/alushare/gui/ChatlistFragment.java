package edu.kit.pse.alushare.gui;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.chat.Chat;
import edu.kit.pse.alushare.control.chat.GroupChat;
import edu.kit.pse.alushare.control.chat.SingleChat;
import edu.kit.pse.alushare.control.message.Message;
import edu.kit.pse.alushare.control.message.TextMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists all stored chats, newest activity first. Names and previews are cut to a
 * screen-width-dependent length, and a long press offers deletion.
 */
public class ChatlistFragment extends ListFragment {

	private List<Chat> chatList;
	private List<String[]> linkedChatList;
	private DatabaseController dbController;
	private Chat currentChat;

	/**
	 * Starts a new instance of {@link android.app.ListFragment}.
	 *
	 * @return Returns a {@link ChatlistFragment}.
	 */
	public static ChatlistFragment newInstance() {
		ChatlistFragment chatlistFragment = new ChatlistFragment();

		return chatlistFragment;
	}

	/**
	 * Initializes the necessary controls for ChatListFragment.
	 * @param savedInstanceState State of a former instance.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		registerForContextMenu(getListView());
		super .onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard that ChatFragment.onResume opened.
		imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

		dbController = ((MainActivity) getActivity()).dbController;
		// These lists must exist before onStart and onResume call updateList.
		chatList = new ArrayList<>();
		linkedChatList = new LinkedList<>();
		updateList();
	}

	/**
	 * Builds the view of the chat list.
	 *
	 * @param inflater LayoutInflater.
	 * @param container ViewGroup.
	 * @param savedInstanceState Bundle.
	 * @return Returns the view with a viewList of all open chats.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(R.string.app_name);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The background is chosen once, when the view is created. Deleting the last chat later
		// does not switch it to the empty-state image.
		if(((MainActivity) getActivity())
				.dbController.loadChats().isEmpty()) {
			view.setBackground(getResources().getDrawable(R.drawable.no_chats_yet));
		}
		else {
			view.setBackground(getResources().getDrawable(R.drawable.background_onion));
		}
		return view;
	}

	/**
	 * Updates the list of chats when the fragment starts.
	 */
	@Override
	public void onStart() {
		updateList();
		super.onStart();
	}

	/**
	 * Updates the list of chats when the fragment resumes.
	 */
	@Override
	public void onResume() {
		updateList();
		super.onResume();
	}

	/**
	 * Updates the list of chats offered in ListView.
	 */
	public void updateList() {
		chatList.clear();
		chatList = dbController.loadChats();
		// Chats are sorted by the date of their last message, which assumes each chat's messages
		// are stored oldest first. Equal dates, or two chats without messages, give 0, and a chat
		// without messages sorts before any chat with messages. After the reverse, newest chats
		// come first and empty chats last.
		if(chatList.size() > 1) {
			Collections.sort(chatList, new Comparator<Chat>() {
				/**
				 * Compares the Chats depending on the time, when the last message
				 * in the particular Chat was sent.
				 * @param c1 The first Chat.
				 * @param c2 The second Chat.
				 * @return The int returned by compareTo.
				 */
				@Override
				public int compare(Chat c1, Chat c2) {
					int compareValue = 0;
					if (!(c1.getMessages().isEmpty()) && !(c2.getMessages().isEmpty())) {
						compareValue = c1.getMessages().get(c1.getMessages().size() - 1)
								.getDate().compareTo(c2.getMessages().get(c2.getMessages().size() - 1).getDate());
					}
					if (c1.getMessages().isEmpty() && !(c2.getMessages().isEmpty())) {
						compareValue = -1;
					}
					if (!(c1.getMessages().isEmpty()) && c2.getMessages().isEmpty()) {
						compareValue = 1;
					}
					return compareValue;
				}
			});

			Collections.reverse(chatList);
		}
		linkedChatList.clear();
		// The character limit depends on screen width: 20, 30 or 150.
		int maxLength = getScreenWidth();
		for (int i = 0; i < chatList.size(); i++) {
			Group currentGroup = null;
			Contact currentContact = null;
			SingleChat sChat = null;
			GroupChat gChat = null;
			// Any chat that is not a SingleChat is treated as a GroupChat.
			if (chatList.get(i) instanceof SingleChat) {
				sChat = (SingleChat) chatList.get(i);
				currentContact = sChat.getContact();
			} else {
				gChat = (GroupChat) chatList.get(i);
				currentGroup = gChat.getGroup();
			}
			Date date = new Date();
			// This placeholder with a single space is the preview for a chat without messages.
			TextMessage message = new TextMessage("","", date, " ");
			String name = "";
			String id = "";
			List<Message> messageList;
			if (currentContact != null) {
				messageList = sChat.getMessages();
				if(!(messageList.size() == 0)) {
					// The last message is assumed to be a TextMessage.
					message = (TextMessage) messageList.get((messageList.size() - 1));
				}
				name = currentContact.getName();
				id = currentContact.getId();
				// Example: with a limit of 20, a 25-character name becomes its first 20 characters
				// plus "...", 23 characters in total.
				if (name.length() > maxLength) {
					name = name.substring(0, maxLength);
					name = name + "...";
				}
			} else {
				messageList = gChat.getMessages();
				if(!(messageList.size() == 0)) {
					message = (TextMessage) messageList.get((messageList.size() - 1));
				}
				name = currentGroup.getName();
				id = currentGroup.getId();
				if (name.length() > maxLength) {
					name = name.substring(0, maxLength);
					name = name + "...";
				}
			}

			String shortenedMsg = "";
			if (message.getText().length() > maxLength) {
				shortenedMsg = message.getText().substring(0, maxLength);
				shortenedMsg = shortenedMsg + "...";
			}
			else {
				shortenedMsg = message.getText();
			}

			// Each entry is {name, preview, chat id}. getView reads index 2 as the chat id.
			linkedChatList.add(new String[]{name, shortenedMsg, id});
		}

		setListAdapter(new ArrayAdapter<String[]>(getActivity(), android.R.layout.simple_list_item_2,
				android.R.id.text1, linkedChatList) {

			/**
			 * Checks if the chat contains unread messages at its end.
			 * If so, the name of the chat is shown large in bold italics.
			 * @param position The position of the chat in the list.
			 * @param convertView The view, which is chosen.
			 * @param parent The ViewGroup to which the chat itself belongs.
			 * @return The view of the list entry.
			*/
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				String[] entry = linkedChatList.get(position);
				TextView name = (TextView) view.findViewById(android.R.id.text1);
				TextView note = (TextView) view.findViewById(android.R.id.text2);
				String currentId = entry[2];
				name.setText(entry[0]);
				// The chat is read again from the database for each row. Only an unbroken run of
				// unread messages at the end counts. The loop stops at the first read message or a
				// null entry.
				List<Message> currentMessages = dbController.getChat(currentId).getMessages();
				int currentPos = currentMessages.size() - 1;
				int unreadMessages = 0;

				while ((currentPos >= 0) && (currentMessages.get(currentPos) != null) &&
						(currentMessages.get(currentPos).isRead() == false)) {
					currentPos--;
					unreadMessages++;
				}
				if (unreadMessages > 0) {
					name.setTextAppearance(getActivity(),android.R.style.TextAppearance_Large);
					name.setTypeface(null, Typeface.BOLD_ITALIC);
				} else {
					name.setTypeface(null, Typeface.NORMAL);
				}

				note.setText(entry[1]);
				return view;
			}
		});
	}

	/**
	 * Check the type of chat and open it.
	 *
	 * @param l The ListView of all Chats.
	 * @param v The View.
	 * @param position The position of the selected item.
	 * @param id The id of the selected item.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position maps into chatList because linkedChatList was built from it in the same
		// order.
		Chat selectedChat = chatList.get(position);
		if (chatList.get(position) instanceof SingleChat) {
			SingleChat sChat = (SingleChat) selectedChat;
			Contact currentContact = sChat.getContact();
			openChat(currentContact);

		} else {
			GroupChat gChat = (GroupChat) selectedChat;
			Group currentGroup = gChat.getGroup();
			openChat(currentGroup);
		}
	}

	/**
	 * Creates a ContextMenu.
	 * @param menu The menu which must be created.
	 * @param v The View from which the session started.
	 * @param menuInfo The information about the ContextMenu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemID = info.position;
		// The chat is kept in a field because onContextItemSelected only receives the menu item,
		// not the list position.
		currentChat = chatList.get(itemID);
		if (currentChat instanceof SingleChat) {
			SingleChat sChat = (SingleChat) currentChat;
			Contact currentContact = sChat.getContact();
			menu.setHeaderTitle(currentContact.getName());
		} else {
			GroupChat gChat = (GroupChat) currentChat;
			Group currentGroup = gChat.getGroup();
			menu.setHeaderTitle(currentGroup.getName());
		}
		menu.add(R.string.deleteContext);
	}

	/**
	 * Deletes the selected Chat.
	 * @param item The selected item in the ListView.
	 * @return The result of the superclass handling.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String itemTitle =  (String) item.getTitle();
		// The menu item is identified by its title text.
		if (itemTitle.equals(getString(R.string.deleteContext))) {
			dbController.deleteChat(currentChat);
		}
		updateList();
		return super.onContextItemSelected(item);
	}

	/**
	 * Opens the selected Chat with a Contact.
	 * @param currentContact The contact to whom the Chat is linked to.
	 */
	private void openChat(Contact currentContact) {
		// Messages are marked read before switching, so the chat shows unbolded when the list is
		// displayed again.
		dbController.setAllMessagesToRead(currentContact.getId());
		((MainActivity) this.getActivity()).switchFragment
				(ChatFragment.newInstance(currentContact));
	}

	/**
	 * Opens the selected Chat with a Group.
	 * @param currentGroup The group to which the Chat is linked to.
	 */
	private void openChat(Group currentGroup) {
		dbController.setAllMessagesToRead(currentGroup.getId());
		((MainActivity) this.getActivity()).switchFragment(
				ChatFragment.newInstance(currentGroup));
	}

	/**
	 * Enables screen width dependent cutting of excessive characters of text and name in the ChatsList.
	 * @return The maximum number character amount for a window size.
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Widths are compared in dp, which is pixels divided by density. Example: 1080 px at
		// density 3.0 is 360 dp, giving 30 characters. Exactly 320 dp still gives 20.
		float density  = outMetrics.density;
		float dpWidth  = outMetrics.widthPixels / density;
		int maxLength = 20;
		if (dpWidth > 320) {
			maxLength = 30;
		}
		if (dpWidth > 550) {
			maxLength = 150;
		}
		return maxLength;
	}
}

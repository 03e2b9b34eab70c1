package edu.kit.pse.alushare.gui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.message.TextMessage;

import java.text.DateFormat;
import java.util.List;

/**
 * Shows the messages of a chat as rows of the layout list_item_chat_message.
 * Own messages are placed on the right with an outgoing bubble, messages of
 * others on the left with an incoming bubble.
 * 
 */
public class ChatAdapter extends BaseAdapter {
	private final List<TextMessage> chatMessages;
	private final Activity context;

	/**
	 * Creates an adapter over the given messages.
	 * 
	 * @param context
	 *            the activity showing the chat, a {@link MainActivity}
	 * @param chatMessages
	 *            the messages to show, in the order they are shown
	 */
	public ChatAdapter(Activity context, List<TextMessage> chatMessages) {
		this.context = context;
		this.chatMessages = chatMessages;
	}

	@Override
	public int getCount() {
		return chatMessages.size();
	}

	@Override
	public TextMessage getItem(int position) {
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds the row of one message: its text and date, placed on the side of
	 * its sender.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_chat_message, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TextMessage message = getItem(position);
		String ownIdentifier = getMain().getOwnIdentifier();
		boolean isOwnMessage = ownIdentifier != null
				&& ownIdentifier.equals(message.getSenderID());
		String date = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT).format(message.getDate());

		holder.txtMessage.setText(message.getText());
		if (isOwnMessage) {
			holder.txtInfo.setText(context.getString(R.string.chatwindow_me)
					+ " " + date);
		} else {
			holder.txtInfo.setText(date);
		}
		setAlignment(holder, isOwnMessage);
		return convertView;
	}

	/**
	 * Adds a message at the end of the list. Call
	 * {@link #notifyDataSetChanged()} afterwards to show it.
	 * 
	 * @param message
	 *            the message to add
	 */
	public void add(TextMessage message) {
		chatMessages.add(message);
	}

	/**
	 * @return the {@link MainActivity} this adapter shows the chat in, through
	 *         which messages are sent
	 */
	public MainActivity getMain() {
		return (MainActivity) context;
	}

	/**
	 * Places a row on the right with the outgoing bubble for own messages, or
	 * on the left with the incoming bubble otherwise. Both cases are set every
	 * time, because rows are reused.
	 * 
	 * @param holder
	 *            the views of the row
	 * @param isOwnMessage
	 *            true if the message was sent by this device
	 */
	private void setAlignment(ViewHolder holder, boolean isOwnMessage) {
		int gravity;
		if (isOwnMessage) {
			gravity = Gravity.RIGHT;
			holder.contentWithBackground
					.setBackgroundResource(R.drawable.out_message_bg);
		} else {
			gravity = Gravity.LEFT;
			holder.contentWithBackground
					.setBackgroundResource(R.drawable.in_message_bg);
		}

		LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) holder.content
				.getLayoutParams();
		contentParams.gravity = gravity;
		holder.content.setLayoutParams(contentParams);
		holder.content.setGravity(gravity);
		holder.txtMessage.setGravity(gravity);
		holder.txtInfo.setGravity(gravity);
	}

	/**
	 * Keeps the looked up views of a row.
	 */
	private static class ViewHolder {
		private final LinearLayout content;
		private final LinearLayout contentWithBackground;
		private final TextView txtInfo;
		private final TextView txtMessage;

		/**
		 * Looks up the views of the given row.
		 * 
		 * @param row
		 *            a row inflated from list_item_chat_message
		 */
		ViewHolder(View row) {
			content = (LinearLayout) row.findViewById(R.id.content);
			contentWithBackground = (LinearLayout) row
					.findViewById(R.id.contentWithBackground);
			txtInfo = (TextView) row.findViewById(R.id.txtInfo);
			txtMessage = (TextView) row.findViewById(R.id.txtMessage);
		}
	}
}

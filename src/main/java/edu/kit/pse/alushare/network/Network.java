/*
 * Runs as a sticky foreground Android service that starts Tor, builds a PTP instance on the ports
 * Tor reports, and carries chat messages between the GUI and remote peers. The GUI talks to it
 * through a Messenger whose IncomingHandler registers the reply client, first flushing messages
 * queued while no client was bound, and passes outgoing bundles to sendMessage. Outgoing messages
 * become NUL-separated strings of class name, chat or sender id, epoch milliseconds and payload,
 * one PTP Message per recipient. Incoming ones are split the same way and rebuilt into control
 * messages that return to the GUI as MSG_RECEIVE_MESSAGE bundles. A handler loop rereads unsent
 * messages from the database every 40 seconds and sends them again.
 */
package edu.kit.pse.alushare.network;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Group;
import edu.kit.pse.alushare.control.message.FileMessage;
import edu.kit.pse.alushare.control.message.GroupDeleteMessage;
import edu.kit.pse.alushare.control.message.GroupEditedMessage;
import edu.kit.pse.alushare.control.message.GroupInviteMessage;
import edu.kit.pse.alushare.control.message.GroupLeaveMessage;
import edu.kit.pse.alushare.control.message.PingMessage;
import edu.kit.pse.alushare.control.message.TextMessage;
import edu.kit.pse.alushare.dataManagement.DatabaseController;
import edu.kit.pse.alushare.gui.MainActivity;
import edu.kit.tm.ptp.Identifier;
import edu.kit.tm.ptp.Message;
import edu.kit.tm.ptp.PTP;
import edu.kit.tm.ptp.ReceiveListenerAdapter;
import edu.kit.tm.ptp.SendListener;
import edu.kit.tm.ptp.SendListenerAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Network extends Service {

	/**
	 * Own onion identifier, null until the identifier thread in startPTP has read it; sendSuccess
	 * uses it as the sender of the file confirmation text.
	 */
	private static String ownIdentifier;
	
	/**
	 * Whether or not the service is running.
	 */
	private static boolean running = false;
	/**
	 * Directory name passed to PTP for the hidden service that reuseHiddenService sets up.
	 */
	public static final String serviceHSDirectory = "TheHiddenService";
	/**
	 * Null until Tor reports success and startPTP runs; sendMessage returns without sending while
	 * it is null.
	 */
	private static volatile PTP ptp = null;
	/**
	 * Holds the same receive listener that startPTP installs on ptp; null before Tor has started.
	 */
	public ReceiveListenerAdapter testAdapter;

	/**
	 * Receive all messages from the GUI.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler(
			new WeakReference<Network>(this)));
	
	/**
	 * Messages that arrived while no GUI client was registered. The PTP receive callback adds to
	 * it and IncomingHandler drains it oldest first on registration.
	 */
	private ConcurrentLinkedQueue<Message> receivedQueue = new ConcurrentLinkedQueue<Message>();
	/**
	 * The what codes of android.os.Message. The handler acts on MSG_REGISTER_CLIENT,
	 * MSG_UNREGISTER_CLIENT and MSG_SENDMSG; the service itself sends MSG_RECEIVE_MESSAGE,
	 * MSG_IDENTIFIER and MSG_UPDATECHAT.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SEND_MESSAGE = 3;
	public static final int MSG_RECEIVE_MESSAGE = 4;
	public static final int MSG_IDENTIFIER = 5;
	public static final int MSG_MESSAGE_STATUS = 6;
	public static final int MSG_SENDMSG = 7;
	public static final int MSG_UPDATECHAT = 8;
	
	public static final String ID = "id";
	/**
	 * ADDRESS is the bundle key under which MSG_IDENTIFIER carries the own identifier.
	 */
	public static final String ADDRESS = "address";
	public static final String MESSAGE = "message";

	/**
	 * The client.
	 */
	private Messenger client = null;
	private List<Message> retrySendingMessages;
	/**
	 * Runs the retry of unsent messages.
	 */
	private final Handler mHandler = new Handler();
	private List<edu.kit.pse.alushare.control.message.Message> sendList;

	
	/**
	 * The database controller.
	 */
	private DatabaseController dbController;

	/**
	 * Handles all messages from the Activity.
	 * 
	 */
	private static class IncomingHandler extends Handler {

		/**
		 * The service.
		 */
		private final WeakReference<Network> service;

		/**
		 * Creates a new incoming handler.
		 * 
		 * @param service
		 *            The service
		 */
		public IncomingHandler(WeakReference<Network> service) {
			this.service = service;
		}

		/**
		 * Registration delivers every queued message to msg.replyTo and only then stores replyTo
		 * as the client. While client is still null, new arrivals keep going into the queue, and
		 * the while loop picks them up too, so the GUI gets them in arrival order before live
		 * messages. A RemoteException returns without registering and leaves the undelivered rest
		 * queued.
		 */
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_REGISTER_CLIENT) {
				try {
					// peek, then remove only after send succeeds, so a message leaves the queue
					// only once the GUI has it.
					while (!service.get().receivedQueue.isEmpty()) {
						Message message = service.get().receivedQueue.peek();

						String content = message.content;
						// Fields after splitting on NUL: 0 is the class name, 1 the chat or sender
						// id, 2 epoch milliseconds in decimal, 3 the payload. For TextMessage,
						// x.onion, 1000 and hi, the entry is a TextMessage from the peer in chat
						// x.onion, dated 1000 ms after the epoch, with text hi.
						String[] text = content.split("\0");
						edu.kit.pse.alushare.control.message.Message entry = null;
						String classname = text[0];
						if ("TextMessage".equals(classname)) {
							Date date = new Date(Long.parseLong(text[2], 10));
							entry = new TextMessage(message.identifier.toString(),
									text[1], date, text[3]);
						} else if ("GroupInviteMessage".equals(classname)) {
							// decodeGroup returns null when field 3 does not decode to a Group,
							// and the message then carries a null group.
							Group grp = service.get().decodeGroup(text[3]);
							Date date = new Date(Long.parseLong(text[2], 10));
							entry = new GroupInviteMessage(
									message.identifier.toString(), text[1], date,
									grp);
						} else if ("GroupDeleteMessage".equals(classname)) {
							Group grp = service.get().decodeGroup(text[3]);
							Date date = new Date(Long.parseLong(text[2], 10));
							entry = new GroupDeleteMessage(
									message.identifier.toString(), text[1], date,
									grp);
						}
						else if ("GroupEditedMessage".equals(classname)){
							Group grp = service.get().decodeGroup(text[3]);
							Date date = new Date(Long.parseLong(text[2], 10));
							entry = new GroupEditedMessage(
									message.identifier.toString(), text[1], date,
									grp);
						}
						else if ("PingMessage".equals(classname)) {
							Date date = new Date(Long.parseLong(text[2], 10));
							entry = new PingMessage(message.identifier.toString(),
									text[1], date);
						}
						else if ("FileMessage".equals(classname)) {
							// Besides parsing, this writes the received file to external storage.
							entry = service.get().parsePTPToFileMessage(message);
						}
						else if ("GroupLeaveMessage".equals(classname)){
							Group grp = service.get().decodeGroup(text[3]);
							Date date = new Date(Long.parseLong(text[2], 10));
							entry = new GroupLeaveMessage(
									message.identifier.toString(), text[1], date,
									grp);
						}
						// The entry serializes itself into the bundle the GUI reads.
						Bundle b = entry.putIntoBundle();
						android.os.Message msgToGui = android.os.Message
								.obtain(null, Network.MSG_RECEIVE_MESSAGE);
						msgToGui.setData(b);
						msg.replyTo.send(msgToGui);
						service.get().receivedQueue.remove();
					}
				} catch (RemoteException e) {
					return;
				}
				service.get().client = msg.replyTo;
			} else if (msg.what == MSG_UNREGISTER_CLIENT) {
				// After unregistering, received messages go into receivedQueue again until the
				// next registration.
				service.get().client = null;
			} else if (msg.what == MSG_SENDMSG) {
				// The bundle must hold the TYPE and MESSAGE keys that sendMessage reads.
				Bundle b = msg.getData();
				service.get().sendMessage(b);
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sends the message contained in the bundle to all of its receivers via PTP.
	 * 
	 * @param b
	 *            The bundle holding the message type and the message
	 */
	public void sendMessage(Bundle b) {
		// Stays empty for an unrecognised TYPE, so nothing is sent.
		List<Message> sendList = new ArrayList<Message>();
		
		String msgType = b.getString("TYPE");
		if(msgType.equalsIgnoreCase("TextMessage")){
			TextMessage textMsg = (TextMessage) b.getSerializable("MESSAGE");
			sendList = parseTextMessageToPTP(textMsg);
		}
		else if(msgType.equalsIgnoreCase("PingMessage")){
			PingMessage pingMsg = (PingMessage) b.getSerializable("MESSAGE");
			sendList = parsePingMessageToPTP(pingMsg);
		}
		else if(msgType.equalsIgnoreCase("FileMessage")){
			FileMessage fileMsg = (FileMessage) b.getSerializable("MESSAGE");
			sendList = parseFileMessageToPTP(fileMsg);
		}
		else if(msgType.equalsIgnoreCase("GroupEditedMessage")){
			GroupEditedMessage groupEditMsg = (GroupEditedMessage) b.getSerializable("MESSAGE");
			sendList = parseGroupEditedMessageToPTP(groupEditMsg);
		}
		else if(msgType.equalsIgnoreCase("GroupInviteMessage")){
			GroupInviteMessage groupInvMsg = (GroupInviteMessage) b.getSerializable("MESSAGE");
			sendList = parseGroupInvMessageToPTP(groupInvMsg);
		}
		else if(msgType.equalsIgnoreCase("GroupDeleteMessage")){
			GroupDeleteMessage groupDelMsg = (GroupDeleteMessage) b.getSerializable("MESSAGE");
			sendList = parseGroupDeleteMessageToPTP(groupDelMsg);
		}
		else if(msgType.equalsIgnoreCase("GroupLeaveMessage")){
			GroupLeaveMessage groupLeaveMsg = (GroupLeaveMessage) b.getSerializable("MESSAGE");
			sendList = parseGroupLeaveMessageToPTP(groupLeaveMsg);
		}

		// One listener serves every per-recipient Message of this call.
		final SendListener lis = new SendListenerAdapter() {
			@Override
			public void sendSuccess(Message message) {
				Log.d("send success!!", "send success!!");

				// Removes this recipient from the message's pending receivers in the database; the
				// log line appears only if the database reports a deletion.
				if (dbController.deleteReceiver(String.valueOf(message.id),
						message.identifier.toString()))
					Log.d("", "receiver geloescht");
				// For a file, field 3 is appended to the success text, saved as a local
				// TextMessage from ownIdentifier into the recipient's chat.
				String[] splitMsgContent = message.content.split("\0");
				if (splitMsgContent[0].equals("FileMessage")) {
					TextMessage textMsg = new TextMessage(ownIdentifier,
							message.identifier.toString(), new Date(),
							getString(R.string.fileSuccesfulText)
									+ splitMsgContent[3]);
					dbController.saveMessage(textMsg);

				}
				// Asks a bound GUI to reload the chat; skipped when no client is registered.
				android.os.Message msgUpdate = android.os.Message.obtain(null,
						MSG_UPDATECHAT);
				try {
					if (client != null) {
						client.send(msgUpdate);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}

			// Only logs; nothing is removed from the database, so the message stays as it was
			// before the send.
			@Override
			public void sendFail(Message message, SendListener.FailState arg1) {
				Log.d("send fail!!", "send fail!!");

			}
		};
		if (ptp == null) {
			// Tor has not started PTP yet; the retry sends the stored messages later
			return;
		}
		for (int i = 0; i < sendList.size(); i++) {
			
			// Each message goes out with a timeout argument of 30000.
			ptp.sendMessage(sendList.get(i), 30000, lis);
		}
	}
	
	/**
	 * Runs retryHelper 40 seconds after the call and then every 40 seconds, because the runnable
	 * reposts itself after each run. The loop ends only when the handler's callbacks are removed,
	 * as onDestroy does.
	 */
	public void retrySendingMessages() {
		
		// one loop for the service, however often it is started
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable(){
			
			@Override
			public void run(){
				retryHelper();
				mHandler.postDelayed(this, 40000);
			}
		}, 40000);
	}
	
	/**
	 * Loads the messages the database returns for resending and routes each one through
	 * putIntoBundle and sendMessage, the same path a GUI send takes. A null list means there is
	 * nothing to do.
	 */
	private void retryHelper(){
		List<edu.kit.pse.alushare.control.message.Message> retrySendList = dbController.reTrySendMessages();
		if (retrySendList != null) {
			Log.d("", "retry send! " + retrySendList.size());
		for (int i = 0; i < retrySendList.size(); i++) {
			edu.kit.pse.alushare.control.message.Message message = retrySendList.get(i);			
			Bundle b = message.putIntoBundle();
			sendMessage(b);
			}
		}
	}
	
	/**
	 * Builds the prefix class name, id, time and a trailing NUL, so an appended payload becomes
	 * field 3. A target ending in .onion is a peer chat: the sender id is sent, and the receiver
	 * sees the sender as the chat. Otherwise the target chat id itself is sent. Example: target
	 * a.onion, sender b.onion, time 5000 gives TextMessage, b.onion, 5000, then NUL.
	 */
	private String getMessageString(edu.kit.pse.alushare.control.message.Message msg, String classname){
		String out = classname;
		
		if(msg.getTargetChatId().endsWith(".onion")){
				out += "\0" + msg.getSenderID();
				out += "\0" + msg.getDate().getTime() + "\0";
		}
		else{
			out += "\0" + msg.getTargetChatId();
			out += "\0" + msg.getDate().getTime() + "\0";
		}
		return out;
	}
	
	/**
	 * Makes one PTP Message per entry of getNeedsToBeSendTo, all with the numeric id from getId
	 * and the same content, differing only in the recipient. The receiver decodes field 3 as a
	 * Base64 serialized Group, so getText is appended there. An empty recipient list gives an
	 * empty list.
	 */
	public List<Message> parseGroupInvMessageToPTP(GroupInviteMessage msg){
		List<Message> msgList = new ArrayList<Message>();
		for (int i = 0; i < msg.getNeedsToBeSendTo().size(); i++){
			String out = getMessageString(msg, "GroupInviteMessage");			
			
			out += msg.getText();
			String idString = msg.getNeedsToBeSendTo().get(i);
			Identifier id = new Identifier(idString);
			Message message = new Message(Long.parseLong(msg.getId()), out, id);
			msgList.add(message);
		}
		return msgList;
	}
	
	/**
	 * Same shape as parseGroupInvMessageToPTP, under the class name GroupEditedMessage.
	 */
	public List<Message> parseGroupEditedMessageToPTP(GroupEditedMessage msg){
		List<Message> msgList = new ArrayList<Message>();
		for (int i = 0; i < msg.getNeedsToBeSendTo().size(); i++){
			String out = getMessageString(msg, "GroupEditedMessage");			
			out += msg.getText();
			String idString = msg.getNeedsToBeSendTo().get(i);
			Identifier id = new Identifier(idString);
			Message message = new Message(Long.parseLong(msg.getId()), out, id);
			msgList.add(message);
		}
		return msgList;
	}

	/**
	 * Same shape as parseGroupInvMessageToPTP, under the class name GroupDeleteMessage.
	 */
	public List<Message> parseGroupDeleteMessageToPTP(GroupDeleteMessage msg){
		List<Message> msgList = new ArrayList<Message>();
		for (int i = 0; i < msg.getNeedsToBeSendTo().size(); i++){
			String out = getMessageString(msg, "GroupDeleteMessage");

			out += msg.getText();
			String idString = msg.getNeedsToBeSendTo().get(i);
			Identifier id = new Identifier(idString);
			Message message = new Message(Long.parseLong(msg.getId()), out, id);
			msgList.add(message);
		}
		return msgList;
	}
	
	/**
	 * Same shape as parseGroupInvMessageToPTP, under the class name GroupLeaveMessage.
	 */
	public List<Message> parseGroupLeaveMessageToPTP(GroupLeaveMessage msg){
		List<Message> msgList = new ArrayList<Message>();
		for (int i = 0; i < msg.getNeedsToBeSendTo().size(); i++){
			String out = getMessageString(msg, "GroupLeaveMessage");
			
			out += msg.getText();
			String idString = msg.getNeedsToBeSendTo().get(i);
			Identifier id = new Identifier(idString);
			Message message = new Message(Long.parseLong(msg.getId()), out, id);
			msgList.add(message);
		}
		return msgList;
	}
	
	
	
	/**
	 * Both branches build identical Messages per recipient; the single-recipient branch is what
	 * the loop yields for one entry, and zero recipients give an empty list.
	 */
	public List<Message> parseTextMessageToPTP(TextMessage msg) {

		List<Message> msgList = new ArrayList<Message>();

		if(msg.getNeedsToBeSendTo().size()>1){
			for (int i = 0; i < msg.getNeedsToBeSendTo().size(); i++){

				String out = getMessageString(msg, "TextMessage");

				out += msg.getText();
				String idString = msg.getNeedsToBeSendTo().get(i);
				Identifier id = new Identifier(idString);
				Message message = new Message(Long.parseLong(msg.getId()), out, id);
				msgList.add(message);
			}
		}
		else if(msg.getNeedsToBeSendTo().size() == 1){
			
			String out = getMessageString(msg, "TextMessage");

			out += msg.getText();
			String idString = msg.getNeedsToBeSendTo().get(0);
			Identifier id = new Identifier(idString);
			Message message = new Message(Long.parseLong(msg.getId()), out, id);
			msgList.add(message);
		}

		return msgList;
	}

	/**
	 * No payload: the content ends with the trailing NUL. The receiver's split drops the trailing
	 * empty string, leaving three fields, so ping parsers read only up to field 2.
	 */
	public List<Message> parsePingMessageToPTP(PingMessage msg) {
		ArrayList<Message> msgList = new ArrayList<Message>();
		
		for (int i = 0; i < msg.getNeedsToBeSendTo().size(); i++){
			String out = getMessageString(msg, "PingMessage");
		
			String idString = msg.getNeedsToBeSendTo().get(i);
			Identifier id = new Identifier(idString);
			Message message = new Message(Long.parseLong(msg.getId()), out, id);
			msgList.add(message);
		}
		return msgList;
	}

	public List<Message> parseFileMessageToPTP(FileMessage fileMsg) {
		ArrayList<Message> msgList = new ArrayList<Message>();

		for (int i = 0; i < fileMsg.getNeedsToBeSendTo().size(); i++){
			String out = getMessageString(fileMsg, "FileMessage");

			out += fileMsg.getText();
			// The file is read and encoded again for each recipient.
			String fileString = parseFileToString(fileMsg.getFile());
			if (fileString == null) {
				// the file cannot be read: nothing is sent
				continue;
			}
			out += fileString;

			String idString = fileMsg.getNeedsToBeSendTo().get(i);
			Identifier id = new Identifier(idString);
			Message message = new Message(Long.parseLong(fileMsg.getId()), out, id);
			msgList.add(message);
		}
		return msgList;
	}

	/**
	 * Reads the file into a byte array sized by its length and returns it Base64-encoded in
	 * DEFAULT mode, which inserts line breaks but never NUL, so the field separators stay intact.
	 * Returns null when the file is missing or reading fails.
	 */
	private String parseFileToString(File file) {
		String output = null;
		try (FileInputStream fin = new FileInputStream(file)) {
			// Create a byte array to hold the file contents
			byte[] bytes = new byte[(int) file.length()];
			fin.read(bytes);

			output = Base64.encodeToString(bytes, Base64.DEFAULT);

		} catch (FileNotFoundException e) {
			System.out.println("File not found" + e);
		} catch (IOException ioe) {
			System.out.println("Exception while reading the File " + ioe);
		}
		return output;
	}
	
	/**
	 * Decodes Base64 content into a file in the Alushare directory of external storage and returns
	 * that File even if writing failed.
	 */
	private File parseStringToFile(String msg, String name, String path) {
		File file = null;
		final File sdCardRoot = Environment.getExternalStorageDirectory();
		final File imgPath = new File(sdCardRoot + "/Alushare/");
		// mkdirs also returns false when the directory already exists, so this log line appears on
		// every call after the first.
		if(!imgPath.mkdirs()){
			Log.d("", "Directory not created");
		}
		// only the last name part, so a received name cannot leave the directory
		file = new File(sdCardRoot + "/Alushare/", new File(name).getName());
		Log.d("", "path: " + file.getAbsolutePath());
		try {
			byte[] filecontent = Base64.decode(msg, Base64.DEFAULT);
			
	        try (FileOutputStream fos = new FileOutputStream(file)) {
	            fos.write(filecontent);
	        }
	     
		} catch (FileNotFoundException e) {
			System.out.println("File not found" + e);
		} catch (IOException ioe) {
			System.out.println("Exception while reading the File " + ioe);
		}
		return file;
	}

	/**
	 * Parses the PTP Messages to an TextMessage
	 * 
	 * @param msg
	 * @return
	 */
	public TextMessage parsePTPToTextMessage(Message msg) {
		// The peer's PTP identifier becomes the sender; field 1 becomes the chat id.
		String text[] = msg.content.split("\0");
		long ms = Long.parseLong(text[2]);
		Date date = new Date(ms);
		TextMessage message = new TextMessage(msg.identifier.toString(), text[1],
				date, text[3]);
		return message;
	}

	/**
	 * Fields 3, 4 and 5 are read as file name, path and Base64 content. The FileMessage gets the
	 * name and path of the locally saved file, not those sent by the peer.
	 */
	public FileMessage parsePTPToFileMessage(Message msg) {
		// keeps the empty content of an empty file
		String text[] = msg.content.split("\0", -1);
		long ms = Long.parseLong(text[2], 10);
		Date date = new Date(ms);
		File file = parseStringToFile(text[5], text[3], text[4]);
		FileMessage message = new FileMessage(msg.identifier.toString(), text[1],
				date, file, file.getName(), file.getPath());
		return message;
	}

	/**
	 * A ping carries only the chat id and time, so fields beyond 2 are never read.
	 */
	public PingMessage parsePTPToPingMessage(Message msg) {
		String text[] = msg.content.split("\0");
		long ms = Long.parseLong(text[2], 10);
		Date date = new Date(ms);
		PingMessage message = new PingMessage(msg.identifier.toString(), text[1],
				date);
		return message;
	}
	
	/**
	 * The group parsers share this shape: fields 1 and 2 as in every message, and field 3 decoded
	 * to a Group, which is null on undecodable data.
	 */
	public GroupInviteMessage parsePTPToGroupInvMessage(Message msg) {
		String text[] = msg.content.split("\0");
		long ms = Long.parseLong(text[2], 10);
		Date date = new Date(ms);
		Group grp = decodeGroup(text[3]);
		GroupInviteMessage message = new GroupInviteMessage(msg.identifier.toString(), text[1],
				date, grp);
		return message;
	}
	
	public GroupDeleteMessage parsePTPToGroupDeleteMessage(Message msg) {
		String text[] = msg.content.split("\0");
		long ms = Long.parseLong(text[2], 10);
		Date date = new Date(ms);
		Group grp = decodeGroup(text[3]);
		GroupDeleteMessage message = new GroupDeleteMessage(msg.identifier.toString(), text[1],
				date, grp);
		return message;
	}
	
	public GroupEditedMessage parsePTPToGroupEditedMessage(Message msg) {
		String text[] = msg.content.split("\0");
		long ms = Long.parseLong(text[2], 10);
		Date date = new Date(ms);
		Group grp = decodeGroup(text[3]);
		GroupEditedMessage message = new GroupEditedMessage(msg.identifier.toString(), text[1],
				date, grp);
		return message;
	}
	
	public GroupLeaveMessage parsePTPToGroupLeaveMessage(Message msg) {
		String text[] = msg.content.split("\0");
		long ms = Long.parseLong(text[2], 10);
		Date date = new Date(ms);
		Group grp = decodeGroup(text[3]);
		GroupLeaveMessage message = new GroupLeaveMessage(msg.identifier.toString(), text[1],
				date, grp);
		return message;
	}

	/**
	 * Bound clients send to IncomingHandler through this binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/**
	 * Runs on every start: the foreground notification, a new Tor start and a reset of the single
	 * retry loop. START_STICKY asks the system to restart the service after it is killed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ptp2015", "ptp2015");
		startInNotificationArea();
		startTor();
		retrySendingMessages();
		return Service.START_STICKY;
	}

	/**
	 * Clears the running flag, stops the retry loop, stops Tor and exits PTP if it was created.
	 */
	@Override
	public void onDestroy() {
		running = false;
		mHandler.removeCallbacksAndMessages(null);
		stopTor();
		if (ptp != null) {
			ptp.exit();
		}
	}

	/**
	 * Base64-decodes the text and deserializes it, with resolveClass admitting only Group and
	 * ArrayList. Any other class raises InvalidClassException, an IOException, which is caught
	 * like a wrong cast, so every such failure returns null.
	 */
	private Group decodeGroup(String encodedGroup) {
		Object obj = null;
		Group grp = null;
		try {
			byte[] data = Base64.decode(encodedGroup, Base64.DEFAULT);
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(data)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// an encoded Group holds only the Group, its strings and the list of member ids
					if (!desc.getName().equals(Group.class.getName())
							&& !desc.getName().equals(ArrayList.class.getName())) {
						throw new InvalidClassException(desc.getName(), "not part of a group");
					}
					return super.resolveClass(desc);
				}
			};
			obj = ois.readObject();
			ois.close();
			grp = (Group) obj;
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} catch (ClassCastException e) {
		}

		return grp;
	}

	/**
	 * Keeps the service in the foreground with a notification whose tap opens MainActivity.
	 */
	private void startInNotificationArea() {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		final PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0, notificationIntent, 0);
		// id 1 is the chat notification of MainActivity
		startForeground(2, new NotificationCompat.Builder(this)
				.setContentTitle("PTP Client").setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pendingIntent).build());
	}

	/**
	 * A failure starts Tor again. On success, the two ports follow the first and second colon of
	 * the message: for x:9051:9050 the offsets are 2 and 7, giving control port 9051 and SOCKS
	 * port 9050. PTP then starts with local port 0.
	 */
	private void startTor() {
		TorManager.Listener torListener = new TorManager.Listener() {

			@Override
			public void success(String message) {
				String torWorkingDirectory = TorManager
						.getWorkingDirectory(getFilesDir().getPath());
				int controlPortOffset = message.indexOf(":") + 1;
				int socksPortOffset = message.indexOf(":", controlPortOffset) + 1;
				int controlPort = Integer.valueOf(message.substring(controlPortOffset,
						socksPortOffset - 1));
				int socksPort = Integer.valueOf(message.substring(socksPortOffset));
				startPTP(torWorkingDirectory, controlPort, socksPort, 0);
			}

			@Override
			public void update(String message) {
			}

			@Override
			public void failure(String message) {
				startTor();
			}

		};

		TorManager.start(this, torListener);
	}

	/**
	 * Creates PTP on the hidden service directory and installs the receive listener. A separate
	 * thread then reuses the hidden service and publishes the own identifier.
	 */
	public void startPTP(String torWorkingDirectory, final int controlPort,
			int socksPort, int localPort) {
		final String hs = serviceHSDirectory;

		try {

			// Set listener
			ReceiveListenerAdapter listener = new ReceiveListenerAdapter() {

				@Override
				public void receivedMessage(Message message) {

					if (client == null) {
						receivedQueue.add(message);
					} else {
						try {
							String content = message.content;
							String[] text = content.split("\0");
							edu.kit.pse.alushare.control.message.Message entry = null;
							String classname = text[0];
							if(classname.equals("TextMessage")){
								entry = parsePTPToTextMessage(message);
							}
							else if(classname.equals("PingMessage")){
								// Builds the same result as parsePTPToPingMessage.
								entry = new PingMessage(message.identifier.toString(), text[1], new Date(Long.parseLong(text[2], 10)));
							}
							else if(classname.equals("FileMessage")){
								entry = parsePTPToFileMessage(message);
							}
							else if(classname.equals("GroupInviteMessage")){
								entry = parsePTPToGroupInvMessage(message);
							}
							else if(classname.equals("GroupDeleteMessage")){
								entry = parsePTPToGroupDeleteMessage(message);
							}
							else if(classname.equals("GroupEditedMessage")){
								entry = parsePTPToGroupEditedMessage(message);
							}
							else if(classname.equals("GroupLeaveMessage")){
								entry = parsePTPToGroupLeaveMessage(message);
							}
							
							Bundle b = entry.putIntoBundle();
							android.os.Message msg = android.os.Message.obtain(null,
									Network.MSG_RECEIVE_MESSAGE);
							msg.setData(b);
							client.send(msg);
						} catch (RemoteException e) {
							// Dropping the client makes later arrivals queue until the GUI
							// registers again.
							client = null;
						}
					}
				}
			};

			this.testAdapter = listener;

			// Create PTP instance
			ptp = new PTP(torWorkingDirectory, controlPort, socksPort, localPort, hs);
			ptp.setListener(listener);

			// create an identifier
			Thread r = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The identifier is read only after the hidden service has been set up on
						// this thread.
						ptp.reuseHiddenService();
					} catch (IOException e) {
						throw new RuntimeException(e.getMessage());
					}

					Identifier id = null;
					try {
						id = ptp.getIdentifier();
						// MSG_IDENTIFIER goes out only if a client is registered at this moment;
						// others can read the value later through getOwnIdentifier.
						ownIdentifier = id.toString();
						Bundle b = new Bundle();
						b.putString(ADDRESS, id.toString());
						android.os.Message msg = android.os.Message.obtain(null,
								Network.MSG_IDENTIFIER);
						msg.setData(b);
						if (client != null) {
							client.send(msg);
						}

					} catch (RemoteException e) {
						client = null;
					}
				}
			});
			r.start();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Returns whether the service is already running or not.
	 * 
	 * @return <tt>true</tt>, if the service is running
	 */
	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy, so isRunning reflects the service lifecycle.
		running = true;
		this.dbController = new DatabaseController(this);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Stops Tor with a listener that ignores every callback.
	 */
	private synchronized void stopTor() {
		edu.kit.pse.alushare.network.TorManager.Listener listener = new edu.kit.pse.alushare.network.TorManager.Listener() {

			@Override
			public void success(String message) {
				// Nothing
			}

			@Override
			public void update(String message) {
			}

			@Override
			public void failure(String message) {
			}
		};
		edu.kit.pse.alushare.network.TorManager.stop(this, listener);
	}
	
	/**
	 * Returns null until the identifier thread in startPTP has finished.
	 */
	public String getOwnIdentifier(){
		return ownIdentifier;
	}

}

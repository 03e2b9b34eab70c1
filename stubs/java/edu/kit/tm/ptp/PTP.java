// Stand-in for the PTP library: delivers messages over loopback TCP, without onion routing.
package edu.kit.tm.ptp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends messages to and receives messages from other PTP instances.
 * <p>
 * Each instance is reachable on a TCP port of 127.0.0.1. The instances find each
 * other in a shared directory holding one file per reachable identifier, which
 * contains the port. The directory is the system property <tt>ptp.directory</tt>,
 * by default <tt>ptp-directory</tt> in <tt>java.io.tmpdir</tt>.
 */
public class PTP {

	/**
	 * The system property naming the shared directory.
	 */
	private static final String DIRECTORY_PROPERTY = "ptp.directory";

	/**
	 * The file in the hidden service directory holding the identifier.
	 */
	private static final String HOSTNAME = "hostname";

	/**
	 * The characters of an identifier.
	 */
	private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";

	/**
	 * The directory holding the identifier of this instance.
	 */
	private final File hiddenServiceDirectory;

	/**
	 * The port to listen on, 0 for any free port.
	 */
	private final int localPort;

	/**
	 * Sends the messages one after another, in the order they were given.
	 */
	private final ExecutorService sender = newSingleThread("PTP sender");

	/**
	 * Hands the received messages to the listener, in the order they arrived.
	 */
	private final ExecutorService delivery = newSingleThread("PTP delivery");

	/**
	 * Is told about received messages.
	 */
	private volatile ReceiveListener listener = null;

	/**
	 * The identifier of this instance, <tt>null</tt> before
	 * {@link #reuseHiddenService()}.
	 */
	private volatile Identifier identifier = null;

	/**
	 * Accepts the connections of the senders.
	 */
	private ServerSocket server = null;

	/**
	 * Creates a new PTP instance. The ports of Tor are not used.
	 * 
	 * @param workingDirectory
	 *            The directory holding the hidden service directory
	 * @param controlPort
	 *            The control port of Tor
	 * @param socksPort
	 *            The SOCKS port of Tor
	 * @param localPort
	 *            The port to receive messages on, 0 for any free port
	 * @param hiddenServiceDirectory
	 *            The name of the directory holding the identifier
	 * @throws IOException
	 *             If the hidden service directory cannot be created
	 */
	public PTP(String workingDirectory, int controlPort, int socksPort,
			int localPort, String hiddenServiceDirectory) throws IOException {
		this.hiddenServiceDirectory = new File(workingDirectory,
				hiddenServiceDirectory);
		this.localPort = localPort;
		if (!this.hiddenServiceDirectory.isDirectory()
				&& !this.hiddenServiceDirectory.mkdirs()) {
			throw new IOException("Cannot create "
					+ this.hiddenServiceDirectory);
		}
	}

	/**
	 * Sets the listener that is told about received messages.
	 * 
	 * @param listener
	 *            The listener
	 */
	public void setListener(ReceiveListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the identifier from the hidden service directory, or creates one if
	 * there is none, and makes this instance reachable under it.
	 * 
	 * @throws IOException
	 *             If the identifier or the port cannot be set up
	 */
	public synchronized void reuseHiddenService() throws IOException {
		File hostname = new File(hiddenServiceDirectory, HOSTNAME);
		String name;
		if (hostname.isFile()) {
			name = new String(Files.readAllBytes(hostname.toPath()),
					StandardCharsets.UTF_8).trim();
		} else {
			SecureRandom random = new SecureRandom();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 16; i++) {
				builder.append(BASE32.charAt(random.nextInt(BASE32.length())));
			}
			name = builder.append(".onion").toString();
			Files.write(hostname.toPath(),
					(name + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if (server == null) {
			server = new ServerSocket(localPort, 50,
					InetAddress.getByName("127.0.0.1"));
			accept(server);
		}
		identifier = new Identifier(name);

		// write the entry under another name first, so readers never see half of it
		File directory = directory();
		directory.mkdirs();
		File temporary = File.createTempFile(name, ".tmp", directory);
		Files.write(temporary.toPath(), String.valueOf(server.getLocalPort())
				.getBytes(StandardCharsets.UTF_8));
		Files.move(temporary.toPath(), new File(directory, name).toPath(),
				StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Returns the identifier of this instance.
	 * 
	 * @return The identifier, <tt>null</tt> before {@link #reuseHiddenService()}
	 */
	public Identifier getIdentifier() {
		return identifier;
	}

	/**
	 * Sends a message to the instance behind its identifier. Returns at once;
	 * the listener is told the result later, on another thread.
	 * 
	 * @param message
	 *            The message
	 * @param timeout
	 *            The time in milliseconds the delivery may take
	 * @param listener
	 *            Is told whether the message was delivered
	 */
	public void sendMessage(final Message message, long timeout,
			final SendListener listener) {
		final long deadline = System.currentTimeMillis() + timeout;
		sender.execute(new Runnable() {

			@Override
			public void run() {
				SendListener.FailState state = send(message, deadline);
				if (state == null) {
					listener.sendSuccess(message);
				} else {
					listener.sendFail(message, state);
				}
			}
		});
	}

	/**
	 * Makes this instance unreachable.
	 */
	public synchronized void exit() {
		if (identifier != null) {
			new File(directory(), identifier.toString()).delete();
		}
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// closed anyway
			}
			server = null;
		}
	}

	/**
	 * Delivers a message.
	 * 
	 * @param message
	 *            The message
	 * @param deadline
	 *            The time by which it must be delivered
	 * @return <tt>null</tt> if it was delivered, otherwise why not
	 */
	private SendListener.FailState send(Message message, long deadline) {
		String name = message.identifier.toString();
		int port;
		try {
			if (!name.matches("[a-z2-7]{16}\\.onion")) {
				return SendListener.FailState.UNKNOWN_IDENTIFIER;
			}
			port = Integer.parseInt(new String(Files.readAllBytes(new File(
					directory(), name).toPath()), StandardCharsets.UTF_8).trim());
		} catch (IOException e) {
			return SendListener.FailState.UNKNOWN_IDENTIFIER;
		}

		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(
					InetAddress.getByName("127.0.0.1"), port),
					remaining(deadline));
			socket.setSoTimeout(remaining(deadline));
			DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(socket.getOutputStream()));
			Identifier own = identifier;
			writeString(out, own == null ? "" : own.toString());
			out.writeLong(message.id);
			writeString(out, message.content);
			out.flush();
			if (socket.getInputStream().read() != 1) {
				throw new EOFException("No acknowledgement");
			}
			return null;
		} catch (SocketTimeoutException e) {
			return SendListener.FailState.TIMEOUT;
		} catch (IOException e) {
			return SendListener.FailState.NOT_REACHABLE;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	/**
	 * Receives the messages arriving at the server socket, one connection
	 * after another, on a new thread.
	 * 
	 * @param server
	 *            The server socket
	 */
	private void accept(final ServerSocket server) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						// closed by exit
						return;
					}
					try {
						DataInputStream in = new DataInputStream(
								new BufferedInputStream(socket.getInputStream()));
						Identifier from = new Identifier(readString(in));
						long id = in.readLong();
						String content = readString(in);
						socket.getOutputStream().write(1);
						socket.getOutputStream().flush();
						deliver(new Message(id, content, from));
					} catch (IOException e) {
						// the sender gets no acknowledgement
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
							// closed anyway
						}
					}
				}
			}
		}, "PTP receiver");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Hands a received message to the listener.
	 * 
	 * @param message
	 *            The message
	 */
	private void deliver(final Message message) {
		delivery.execute(new Runnable() {

			@Override
			public void run() {
				ReceiveListener current = listener;
				if (current != null) {
					current.receivedMessage(message);
				}
			}
		});
	}

	/**
	 * Returns the time left until the deadline.
	 * 
	 * @param deadline
	 *            The deadline
	 * @return The milliseconds left, at least 1
	 * @throws SocketTimeoutException
	 *             If the deadline has passed
	 */
	private static int remaining(long deadline) throws SocketTimeoutException {
		long left = deadline - System.currentTimeMillis();
		if (left <= 0) {
			throw new SocketTimeoutException("Time ran out");
		}
		return (int) Math.min(left, Integer.MAX_VALUE);
	}

	/**
	 * Returns the directory where the instances find each other.
	 * 
	 * @return The directory
	 */
	private static File directory() {
		return new File(System.getProperty(DIRECTORY_PROPERTY, new File(
				System.getProperty("java.io.tmpdir"), "ptp-directory").getPath()));
	}

	/**
	 * Writes a string as its length and its UTF-8 bytes.
	 * 
	 * @param out
	 *            The stream
	 * @param string
	 *            The string
	 * @throws IOException
	 *             If writing fails
	 */
	private static void writeString(DataOutputStream out, String string)
			throws IOException {
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * Reads a string written by {@link #writeString(DataOutputStream, String)}.
	 * 
	 * @param in
	 *            The stream
	 * @return The string
	 * @throws IOException
	 *             If reading fails
	 */
	private static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Creates an executor running its tasks one after another on a daemon
	 * thread, which ends when there has been nothing to do for a second.
	 * 
	 * @param name
	 *            The name of the thread
	 * @return The executor
	 */
	private static ExecutorService newSingleThread(final String name) {
		return new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, name);
						thread.setDaemon(true);
						return thread;
					}
				});
	}
}

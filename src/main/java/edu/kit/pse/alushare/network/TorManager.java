package edu.kit.pse.alushare.network;

import android.content.Context;

import edu.kit.pse.alushare.R;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts and stops the Tor program, which is shipped as a raw resource together
 * with its configuration.
 */
public class TorManager {

	/**
	 * The name of the working directory below the files directory.
	 */
	private static final String DIRECTORY = "tor";

	/**
	 * The name of the Tor program in the working directory.
	 */
	private static final String TOR = "tor";

	/**
	 * The name of the Tor configuration in the working directory.
	 */
	private static final String TORRC = "torrc";

	/**
	 * Finds the progress in a line printed by Tor.
	 */
	private static final Pattern BOOTSTRAPPED = Pattern
			.compile("Bootstrapped (\\d+)%");

	/**
	 * The running Tor program, <tt>null</tt> if there is none.
	 */
	private static Process process = null;

	/**
	 * Counts the starts and stops, so an old start knows it is outdated.
	 */
	private static int generation = 0;

	/**
	 * The bootstrap progress of Tor in percent.
	 */
	private static volatile int bootstrapProcessValue = 0;

	/**
	 * Is told about the progress of Tor.
	 */
	public interface Listener {

		/**
		 * Called when Tor is bootstrapped.
		 * 
		 * @param message
		 *            <tt>&lt;word&gt;:&lt;ControlPort&gt;:&lt;SocksPort&gt;</tt>
		 */
		void success(String message);

		/**
		 * Called for each line Tor prints.
		 * 
		 * @param message
		 *            The line
		 */
		void update(String message);

		/**
		 * Called when Tor cannot be started or ends before it is bootstrapped.
		 * 
		 * @param message
		 *            What went wrong
		 */
		void failure(String message);
	}

	/**
	 * Copies Tor and its configuration into the working directory and starts
	 * Tor on another thread. A Tor started before is stopped.
	 * 
	 * @param context
	 *            The context holding the resources and the files directory
	 * @param listener
	 *            Is told about the progress
	 */
	public static void start(final Context context, final Listener listener) {
		final int started;
		synchronized (TorManager.class) {
			stopProcess();
			started = generation;
		}
		final File directory = new File(getWorkingDirectory(context
				.getFilesDir().getPath()));

		new Thread(new Runnable() {

			@Override
			public void run() {
				Process tor;
				int controlPort;
				int socksPort;
				try {
					directory.mkdirs();
					File torrc = copy(context, R.raw.torrc, new File(directory,
							TORRC));
					File program = copy(context, R.raw.tor, new File(directory,
							TOR));
					program.setExecutable(true);
					controlPort = readPort(torrc, "ControlPort");
					socksPort = readPort(torrc, "SocksPort");
					tor = new ProcessBuilder(program.getPath(), "-f",
							torrc.getPath()).directory(directory)
							.redirectErrorStream(true).start();
				} catch (IOException e) {
					if (isCurrent(started)) {
						listener.failure("Tor could not be started: "
								+ e.getMessage());
					}
					return;
				}
				synchronized (TorManager.class) {
					if (started != generation) {
						// stopped while starting
						tor.destroy();
						return;
					}
					process = tor;
				}

				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(tor.getInputStream(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						Matcher matcher = BOOTSTRAPPED.matcher(line);
						boolean done = false;
						synchronized (TorManager.class) {
							if (started != generation) {
								// stopped
								return;
							}
							if (matcher.find() && bootstrapProcessValue < 100) {
								bootstrapProcessValue = Integer.parseInt(matcher
										.group(1));
								done = bootstrapProcessValue == 100;
							}
						}
						listener.update(line);
						if (done) {
							listener.success("Bootstrapped:" + controlPort + ":"
									+ socksPort);
						}
					}
				} catch (IOException e) {
					// the output ended
				}
				if (isCurrent(started) && bootstrapProcessValue < 100) {
					listener.failure("Tor ended before it was bootstrapped");
				}
			}
		}).start();
	}

	/**
	 * Stops Tor. A running start is not reported to its listener any more.
	 * 
	 * @param context
	 *            The context, not used
	 * @param listener
	 *            The listener, not used
	 */
	public static void stop(Context context, Listener listener) {
		synchronized (TorManager.class) {
			stopProcess();
		}
	}

	/**
	 * Returns the directory Tor is copied to and run in.
	 * 
	 * @param filesDir
	 *            The files directory of the app
	 * @return The working directory
	 */
	public static String getWorkingDirectory(String filesDir) {
		return filesDir + File.separator + DIRECTORY;
	}

	/**
	 * Returns the bootstrap progress of Tor.
	 * 
	 * @return The progress in percent, 0 when Tor is not started
	 */
	public static int getBootstrapProcessValue() {
		return bootstrapProcessValue;
	}

	/**
	 * Ends the running Tor and makes a running start outdated. The caller must
	 * hold the lock of this class.
	 */
	private static void stopProcess() {
		generation++;
		bootstrapProcessValue = 0;
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	/**
	 * Returns whether a start has been neither stopped nor followed by another
	 * start.
	 * 
	 * @param started
	 *            The generation of the start
	 * @return <tt>true</tt>, if the start is the current one
	 */
	private static synchronized boolean isCurrent(int started) {
		return started == generation;
	}

	/**
	 * Copies a raw resource to a file.
	 * 
	 * @param context
	 *            The context holding the resource
	 * @param id
	 *            The id of the resource
	 * @param file
	 *            The file
	 * @return The file
	 * @throws IOException
	 *             If the copying fails
	 */
	private static File copy(Context context, int id, File file)
			throws IOException {
		// the stream is closed by copyInputStreamToFile
		FileUtils.copyInputStreamToFile(
				context.getResources().openRawResource(id), file);
		return file;
	}

	/**
	 * Reads a port from the Tor configuration.
	 * 
	 * @param torrc
	 *            The configuration
	 * @param option
	 *            The option naming the port, such as <tt>SocksPort</tt>
	 * @return The port
	 * @throws IOException
	 *             If the configuration cannot be read or lacks the option
	 */
	private static int readPort(File torrc, String option) throws IOException {
		for (String line : FileUtils.readLines(torrc, "UTF-8")) {
			String[] words = line.trim().split("\\s+");
			if (words.length > 1 && words[0].equalsIgnoreCase(option)) {
				// the port may follow an address, as in 127.0.0.1:9050
				return Integer.parseInt(words[1].substring(words[1]
						.lastIndexOf(':') + 1));
			}
		}
		throw new IOException(option + " is missing in " + torrc);
	}
}

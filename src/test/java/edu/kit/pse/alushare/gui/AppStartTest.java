package edu.kit.pse.alushare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.kit.pse.alushare.network.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as README's start command runs it: prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final AppRunner app = new AppRunner();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void startsWithServiceBoundAndIdentifierStored() {
		MainActivity main = app.start();
		String id = main.dbController.getOwnID();
		System.out.println(app.screen());
		assertTrue(Network.isRunning());
		assertTrue(id.matches("[a-z2-7]{16}\\.onion"));
		assertEquals(id, main.getOwnIdentifier());
		// with no own id at the start, the tutorial shows first
		assertTrue(app.shownFragment() instanceof TutorialFragment);
	}
}

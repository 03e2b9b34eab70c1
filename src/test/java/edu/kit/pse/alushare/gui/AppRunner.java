package edu.kit.pse.alushare.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.network.Network;
import edu.kit.pse.alushare.network.TorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric the way Android would: creates and starts the Network service,
 * binds it for MainActivity's bindService, starts MainActivity and pumps the main looper until the
 * stand-in Tor has bootstrapped and the own identifier has arrived.
 */
public class AppRunner {

	public ServiceController<Network> service;
	public ActivityController<MainActivity> activity;

	/** Starts service and activity and waits for the own identifier. */
	public MainActivity start() {
		return start(null);
	}

	/** Starts as start() does, with MainActivity launched by the given intent (null: the launcher's). */
	public MainActivity start(Intent launch) {
		// the DAOs leave their connections to the garbage collector; keep the output readable
		CloseGuard.setEnabled(false);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, Network.class);
		service = Robolectric.buildService(Network.class, intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Network.class),
				service.get().onBind(intent));
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// MainActivity has called startService: Android now creates and starts the service
		if (shadowOf(app).getNextStartedService() != null) {
			service.create().startCommand(0, 1);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TorManager.getBootstrapProcessValue() == 100
						&& !activity.get().dbController.getOwnID().equals("null");
			}
		});
		return activity.get();
	}

	/** Ends activity and service, as Android does when the app is closed. */
	public void stop() {
		if (activity != null) {
			activity.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens or closes the drawer and lets it settle, calling computeScroll as drawing would. */
	public void settleDrawer(boolean open) {
		DrawerLayout drawer = (DrawerLayout) activity.get().findViewById(R.id.drawer_layout);
		if (open) {
			drawer.openDrawer(GravityCompat.START);
		} else {
			drawer.closeDrawer(GravityCompat.START);
		}
		settle(drawer);
	}

	/** Lets a moving drawer come to rest. */
	public static void settle(DrawerLayout drawer) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/** The fragment shown in the content frame. */
	public Fragment shownFragment() {
		return activity.get().getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** What the screen shows, one line each: action bar title, the drawer's id text, the fragment. */
	public String screen() {
		MainActivity main = activity.get();
		settleDrawer(true);
		String id = ((TextView) main.findViewById(R.id.left_drawer_id_textfield)).getText().toString();
		settleDrawer(false);
		return "Action bar: " + main.getActionBar().getTitle() + "\nDrawer: " + id + "\nShown: "
				+ shownFragment().getClass().getSimpleName();
	}
}

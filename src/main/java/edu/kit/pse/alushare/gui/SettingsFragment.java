package edu.kit.pse.alushare.gui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Settings;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

/**
 * Lists the settings: choosing a chat background from the gallery, removing
 * the chat background, switching the notification sound on or off and
 * starting the tutorial.
 * 
 */
public class SettingsFragment extends ListFragment implements
		ReturnTargetFragmentInterface {
	private static final int POSITION_BACKGROUND = 0;
	private static final int POSITION_NO_BACKGROUND = 1;
	private static final int POSITION_NOTIFICATION = 2;
	private static final int POSITION_TUTORIAL = 3;

	/**
	 * Request code of the gallery picker, checked in onActivityResult.
	 */
	private static final int PICK_BACKGROUND = 1;

	private DatabaseController dbController;

	/**
	 * @return the new created SettingsFragment object
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	/**
	 * Changes the ActionBar title and creates the list view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.getActivity().getActionBar().setTitle(R.string.settings);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Fills the list with the settings entries.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dbController = ((MainActivity) getActivity()).dbController;
		// The order must match the POSITION constants.
		String[] entries = new String[] {
				getString(R.string.settings_background),
				getString(R.string.settings_noBackground),
				getString(R.string.settings_notification),
				getString(R.string.settings_startTutorial) };
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, entries));
	}

	/**
	 * Carries out the selected setting.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		switch (position) {
		case POSITION_BACKGROUND:
			// Picks from the MediaStore images, whose content URIs have a
			// DATA column that onActivityResult resolves to a file path.
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(Intent.createChooser(pickIntent,
					getString(R.string.settings_openGallery)), PICK_BACKGROUND);
			break;

		case POSITION_NO_BACKGROUND:
			// An empty path makes ChatFragment use the plain white background.
			saveBackground("");
			break;

		case POSITION_NOTIFICATION:
			boolean muted = dbController.getSettingsMuted();
			dbController.setSettingsMuted(!muted);
			if (muted) {
				Toast.makeText(getActivity(), R.string.NotificationSoundAllowed,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						R.string.NotificiationSoundNotAllowed,
						Toast.LENGTH_SHORT).show();
			}
			break;

		case POSITION_TUTORIAL:
			((MainActivity) getActivity()).switchFragment(TutorialFragment
					.newInstance());
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the path of the picture picked in the gallery as chat
	 * background.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_BACKGROUND && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null) {
			Uri uri = data.getData();
			String path = null;
			// A file URI carries the path directly. A content URI is resolved
			// through the MediaStore DATA column.
			if ("file".equals(uri.getScheme())) {
				path = uri.getPath();
			} else if ("content".equals(uri.getScheme())) {
				path = ChatFragment.getRealPathFromURI(getActivity(), uri);
			}
			// Without a path there is nothing ChatFragment could draw.
			if (path != null) {
				saveBackground(path);
			}
		}
	}

	/**
	 * Stores the given path as chat background in the settings.
	 * 
	 * @param path
	 *            the path of the picture, or "" for no background
	 */
	private void saveBackground(String path) {
		Settings settings = dbController.loadSettings();
		settings.setBackground(path);
		dbController.saveSettings(settings);
	}

	@Override
	public Fragment getReturnTargetFragment() {
		// Going back from the settings leads to the chat list.
		return ChatlistFragment.newInstance();
	}
}

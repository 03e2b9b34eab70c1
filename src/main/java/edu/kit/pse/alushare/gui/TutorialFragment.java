package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import edu.kit.pse.alushare.R;

/**
 * Shows the tutorial slides in a pager. The options menu steps back and
 * forward, and on the last slide finishes the tutorial by opening the chat
 * list. The navigation drawer is locked while the tutorial is shown.
 * 
 */
public class TutorialFragment extends Fragment {
	/**
	 * The number of tutorial slides, see {@link TutorialContentFragment}.
	 */
	private static final int NUM_PAGES = 8;

	private ViewPager viewPager;

	/**
	 * @return the new created TutorialFragment object
	 */
	public static TutorialFragment newInstance() {
		TutorialFragment fragment = new TutorialFragment();
		return fragment;
	}

	/**
	 * Enables the options menu of the tutorial.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Changes the ActionBar title, locks the navigation drawer, inflates the
	 * layout and fills the pager with the slides.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.getActivity().getActionBar().setTitle(R.string.tutorial);
		((MainActivity) getActivity()).setDrawerState(false);
		View view = inflater.inflate(R.layout.tutorial_slide_frame_fragment,
				container, false);
		this.viewPager = (ViewPager) view.findViewById(R.id.pager);
		// The slides are children of this fragment, so they leave together
		// with it.
		this.viewPager.setAdapter(new TutorialPagerAdapter(
				getChildFragmentManager()));
		// The title of the next item depends on the page, so the menu is
		// prepared again on every page change.
		this.viewPager
				.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						getActivity().invalidateOptionsMenu();
					}
				});
		return view;
	}

	/**
	 * Unlocks the navigation drawer when the tutorial is left.
	 */
	@Override
	public void onDestroyView() {
		((MainActivity) getActivity()).setDrawerState(true);
		super.onDestroyView();
	}

	/**
	 * Creates the tutorial menu with the previous and next items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.tutorial_menu, menu);
	}

	/**
	 * Shows "finish" instead of "next" on the last slide.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem nextItem = menu.findItem(R.id.action_next);
		if (viewPager.getCurrentItem() == NUM_PAGES - 1) {
			nextItem.setTitle(R.string.action_finish);
		} else {
			nextItem.setTitle(R.string.action_next);
		}
	}

	/**
	 * Goes one slide back or forward. On the last slide, next finishes the
	 * tutorial and opens the chat list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int currentPage = viewPager.getCurrentItem();
		switch (item.getItemId()) {
		case R.id.action_previous:
			if (currentPage > 0) {
				viewPager.setCurrentItem(currentPage - 1);
			}
			return true;

		case R.id.action_next:
			if (currentPage == NUM_PAGES - 1) {
				((MainActivity) getActivity()).switchFragment(ChatlistFragment
						.newInstance());
			} else {
				viewPager.setCurrentItem(currentPage + 1);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Provides the {@link TutorialContentFragment} slides to the pager. A
	 * slide that leaves the pager is detached and attached again when it
	 * comes back.
	 */
	private static class TutorialPagerAdapter extends PagerAdapter {
		private final FragmentManager fragmentManager;
		private FragmentTransaction currentTransaction = null;

		/**
		 * @param fragmentManager
		 *            the fragment manager that holds the slides
		 */
		TutorialPagerAdapter(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (currentTransaction == null) {
				currentTransaction = fragmentManager.beginTransaction();
			}
			String tag = "tutorialPage:" + position;
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment != null) {
				currentTransaction.attach(fragment);
			} else {
				fragment = TutorialContentFragment.newInstance(position);
				currentTransaction.add(container.getId(), fragment, tag);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			if (currentTransaction == null) {
				currentTransaction = fragmentManager.beginTransaction();
			}
			currentTransaction.detach((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (currentTransaction != null) {
				currentTransaction.commitAllowingStateLoss();
				currentTransaction = null;
				fragmentManager.executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment) object).getView() == view;
		}
	}
}

/*
 * Shows one tutorial slide: the page number passed in the arguments picks an image and a text
 * resource for the slide layout. Pages 0 to 7 each have their own image and text.
 */
package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import edu.kit.pse.alushare.R;

/**
 * Display tutorial slides
 * 
 *
 */
public class TutorialContentFragment extends Fragment {
	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * The fragment's page number, which is set to the argument value for
	 * {@link #ARG_PAGE}.
	 */
	private int pageNumber;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static TutorialContentFragment newInstance(int pageNumber) {
		// The page number is stored in the arguments so it survives recreation of the fragment;
		// onCreate reads it back.
		TutorialContentFragment fragment = new TutorialContentFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework recreates fragments through this empty public constructor, which is why the
	 * page travels in the arguments.
	 */
	public TutorialContentFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before onCreateView, which uses it to choose the slide.
		pageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	    ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_slide_content_fragment, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.tutorial_image_frame);
		TextView textView = (TextView) view.findViewById(R.id.tutorial_text_frame);

		// Each page from 0 to 7 sets its matching image and text.
		switch (pageNumber) {
		case 0:
			imageView.setImageResource(R.drawable.tut_image_onion);
			textView.setText(R.string.tut_text_start);
			break;
		case 1:
			imageView.setImageResource(R.drawable.tut_image_navigation_drawer);
			textView.setText(R.string.tut_text_navigation_drawer);
			break;
		case 2:
			imageView.setImageResource(R.drawable.tut_image_contactlist);
			textView.setText(R.string.tut_text_contactlist);
			break;
		case 3:
			imageView.setImageResource(R.drawable.tut_image_contactform);
			textView.setText(R.string.tut_text_contactform);
			break;
		case 4:
			imageView.setImageResource(R.drawable.tut_image_groupform);
			textView.setText(R.string.tut_text_groupform);
			break;
		case 5:
			imageView.setImageResource(R.drawable.tut_image_main);
			textView.setText(R.string.tut_text_main);
			break;
		case 6:
			imageView.setImageResource(R.drawable.tut_image_exit_dialog);
			textView.setText(R.string.tut_text_exit_dialog);
			break;
		case 7:
			imageView.setImageResource(R.drawable.tut_image_widget);
			textView.setText(R.string.tut_text_widget);
			break;
		// Any other page number leaves the image and text as the layout defines them.
		default:
			break;
		}
		return view;
	}

	/**
	 * @return the fragment's page number
	 */
	public int getPageNumber() {
		return pageNumber;
	}
}

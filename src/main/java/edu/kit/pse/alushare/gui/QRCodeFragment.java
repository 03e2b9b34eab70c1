package edu.kit.pse.alushare.gui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import edu.kit.pse.alushare.R;

/**
 * Creates a QR Code of a given String.
 *
 */
public class QRCodeFragment extends Fragment implements ReturnTargetFragmentInterface {
	private String contactID;

	/**
	 * Creates a new QRCodeFragment.
	 * 
	 * @param contactID
	 *            must be the id of the contact the the QR-Code has to be
	 *            generated.
	 * @return a new instance of QRCodeFragment
	 */
	public static QRCodeFragment newInstance(String contactID) {
		QRCodeFragment fragment = new QRCodeFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("contactID", contactID);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The id is set here, before onStart calls makeQRCode.
		contactID = (String) getArguments().getSerializable("contactID");
		View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Built in onStart because makeQRCode finds the image view through the activity, which
		// only works once this fragment's view is attached.
		makeQRCode();
	}

	/**
	 * Encodes the contact id as a QR code in the TEXT_TYPE format and shows it
	 * in the image view.
	 */
	public void makeQRCode() {
		ImageView imageView = (ImageView) getActivity().findViewById(R.id.qrCode);
		// Dimension passed to the encoder for the generated bitmap.
		int qrCodeDimension = 1000;

		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(contactID, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimension);

		try {
			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
			imageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// On an encoding failure the image view keeps whatever it showed before.
			e.printStackTrace();
		}
	}

	@Override
	public Fragment getReturnTargetFragment() {
		// The own code was opened from the chat list; any other contact's code was opened from the
		// contact list.
		if (contactID.equals(((MainActivity) getActivity()).getOwnIdentifier())) {
			return ChatlistFragment.newInstance();
		} else {
			return ContactListFragment.newInstance();
		}
	}
}

/*
 * Shows a form for creating a contact, or editing one, from a name, a note and an ID. newInstance
 * stores the contact in the fragment arguments; onCreateView reads it back, fills the fields and
 * wires the buttons, and activateEditMode installs the save handler. That handler writes through
 * the MainActivity's dbController and then shows the contact list. The ID can also come from a QR
 * scan, returned in onActivityResult, or from an NFC message found in the activity intent in
 * onResume. NFCDialog offers to open the NFC settings, and createNdefMessage builds the outgoing
 * message from the device's own identifier.
 */
package edu.kit.pse.alushare.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import edu.kit.pse.alushare.R;
import edu.kit.pse.alushare.control.Contact;
import edu.kit.pse.alushare.dataManagement.DatabaseController;

/**
 * Provides the GUI for creating and saving a contact.
 * 
 */

public class ContactFormFragment extends Fragment implements
		ReturnTargetFragmentInterface {
	/**
	 * Set in onCreateView.
	 */
	private EditText contactnameTextfield;
	private EditText contactnoteTextfield;
	private EditText contactIDTextfield;
	private ImageButton scanQRCodeButton;
	private NfcAdapter nfcAdapter;
	private boolean nfcStatus;
	private ImageButton saveEditButton;
	private ImageButton nfcButton;
	private Contact currentContact = null;

	/**
	 * Creates a form for the given contact, or an empty form if it is null.
	 * 
	 * @return new instance of ContactFormFragment
	 */
	public static ContactFormFragment newInstance(Contact currentContact) {
		ContactFormFragment fragment = new ContactFormFragment();
		Bundle args = new Bundle();
		// A null contact is stored as is, and onCreateView treats it as create mode with an empty
		// form.
		args.putSerializable("currentContact", currentContact);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Relies on the arguments set by newInstance; if the fragment is built any other way,
		// getArguments returns null here and this line throws.
		this.currentContact = (Contact) this.getArguments().getSerializable(
				"currentContact");
		if (currentContact != null) {
			this.getActivity().getActionBar()
					.setTitle(currentContact.getName());
		} else {
			this.getActivity().getActionBar()
					.setTitle(R.string.create_a_contact);
		}

		View myInflatedView = inflater.inflate(R.layout.fragment_contactform,
				container, false);
		this.contactnameTextfield = (EditText) myInflatedView
				.findViewById(R.id.contactNameField);
		this.contactnoteTextfield = (EditText) myInflatedView
				.findViewById(R.id.contactNoteField);
		this.contactIDTextfield = (EditText) myInflatedView
				.findViewById(R.id.contactIDField);
		this.contactnameTextfield.setFocusableInTouchMode(true);
		this.contactnameTextfield.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) this
				.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(this.contactnameTextfield, 0);

		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.getActivity());
		if (nfcAdapter != null) {
			// register Callback
			if (nfcAdapter.isEnabled()) {
				// The activity, not this fragment, is registered as the push callback, and only
				// when NFC is already on while the view is built.
				nfcAdapter.setNdefPushMessageCallback((MainActivity) this
						.getActivity(), this.getActivity());
			}
		}
		this.scanQRCodeButton = (ImageButton) myInflatedView
				.findViewById(R.id.contactForm_qrButton);
		this.scanQRCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scanQRCode();
			}
		});

		// NFC
		this.nfcButton = (ImageButton) myInflatedView
				.findViewById(R.id.contactForm_nfcButton);
		this.nfcButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On devices without an NFC adapter the button does nothing.
				if (nfcAdapter != null) {
					NFCDialog dialog = new NFCDialog();
					dialog.show(getFragmentManager(), "nfcDialog");
				}
			}
		});

		this.saveEditButton = (ImageButton) myInflatedView
				.findViewById(R.id.contentform_save_edit_button);
		if (currentContact != null) {
			contactnameTextfield.setText(currentContact.getName());
			contactnoteTextfield.setText(currentContact.getNote());
			// The fields must be filled before activateEditMode, because it locks the ID field
			// whenever it is non-empty, so an existing contact's ID cannot be changed.
			contactIDTextfield.setText(currentContact.getId());
		}
		activateEditMode();
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

		return myInflatedView;
	}


	private void activateEditMode() {
		this.contactnameTextfield.setEnabled(true);
		this.contactnoteTextfield.setEnabled(true);
		// For example, editing a contact with ID "abc" disables the ID field, while an empty form
		// leaves it open for typing or scanning.
		if (!this.contactIDTextfield.getText().toString().equals("")) {
			this.contactIDTextfield.setEnabled(false);
		} else {
			this.contactIDTextfield.setEnabled(true);
		}
		this.scanQRCodeButton.setVisibility(View.VISIBLE);
		this.nfcButton.setVisibility(View.VISIBLE);
		this.saveEditButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String name = contactnameTextfield.getText().toString().trim();
				String note = contactnoteTextfield.getText().toString().trim();
				String id = contactIDTextfield.getText().toString().trim();
				// Both checks run because the single & does not short-circuit; the name, note and
				// ID have already been trimmed, so an entry of only spaces counts as empty.
				if (!name.equals("") & !id.equals("")) {
					DatabaseController dbController = ((MainActivity) getActivity()).dbController;
					// A null currentContact means create mode; otherwise the entered values
					// replace the existing contact.
					if (currentContact == null) {
						// In create mode the ID must be unique. If a contact with this ID exists,
						// it is reported by name, nothing is saved and the form stays open.
						Contact con = dbController.getContact(id);
						if (con != null){
							Toast.makeText(getActivity(),
									getResources().getString(R.string.contact_already_exists) + " " + con.getName(),
									Toast.LENGTH_LONG).show();
							// Returning here skips the switch to the contact list, so the user can
							// change the ID and try again.
							return;
						} else {
							Contact contact = new Contact(id, name, note, false);
							dbController.saveContact(contact);
							Toast.makeText(getActivity(), R.string.contact_saved,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), "Edited",
								Toast.LENGTH_LONG).show();
						// The old contact and a new one built from the fields are both passed, and
						// the new one is always created with the flag false.
						dbController.editContact(currentContact, new Contact(
								id, name, note, false));
					}
					((MainActivity) getActivity())
							.switchFragment(ContactListFrameFragment
									.newInstance());
				} else {
					// Both messages are shown when both the name and the ID are missing.
					if (name.equals("")) {
						Toast.makeText(getActivity(), R.string.contact_no_name_entered,
								Toast.LENGTH_LONG).show();
					}
					if (id.equals("")) {
						Toast.makeText(getActivity(), R.string.contact_no_id_entered,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Scans a qr code and writes its data in the corresponding textfield.
	 * 
	 */
	public void scanQRCode() {
		// Asks an external scanner app to read a QR code; request code 0 links the answer to
		// onActivityResult.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this.getActivity(), "No QR code scanner installed",
					Toast.LENGTH_SHORT).show();
		}
	}


	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only answers to the scan request are handled; any other request code is ignored.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				// The field is found through the activity's view tree rather than through the
				// stored field.
				EditText editText = (EditText) this.getActivity()
						.findViewById(R.id.contactIDField);
				editText.setText(contents);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this.getActivity(), "Scan failed", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public Fragment getReturnTargetFragment() {
		return ContactListFrameFragment.newInstance();
	}

	@Override
	public void onResume() {
		Intent intent = this.getActivity().getIntent();
		// Check to see if the Activity started due to an Android Beam
		String text;
		try {
			// Only a launch caused by an NDEF message fills the ID; other intents leave the form
			// as it is.
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				Parcelable[] rawMsgs = intent
						.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

				// the payload is taken once; later resumes leave the ID field as it is
				intent.setAction(null);
				NdefMessage message = (NdefMessage) rawMsgs[0];
				// Takes the payload of the first record of the first message, decoded with the
				// platform default charset.
				text = new String(message.getRecords()[0].getPayload());
				contactIDTextfield.setText(text);
			}
		} catch (Throwable e) {
		}
		// Any failure while reading the message is swallowed, so the form still resumes with the
		// ID field unchanged.
		super.onResume();
	}

	public static class NFCDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The adapter is used without a null check, since the form shows this dialog only when
			// an adapter exists.
			if (nfcAdapter.isEnabled()) {
				builder.setMessage(R.string.NFCalreadyActivated);
			} else {
				builder.setMessage(R.string.NFCnotActivated);
			}
			builder.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// When NFC is already on, the yes button just closes the dialog;
							// otherwise it opens the system NFC settings.
							if (!nfcAdapter.isEnabled()) {
								Intent setnfc = new Intent(
										Settings.ACTION_NFC_SETTINGS);
								startActivity(setnfc);
							}
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	
	/**
	 *  Used for the NFC callback.
	 */
	public NdefMessage createNdefMessage(NfcEvent event) {
		String text = ((MainActivity) this.getActivity())
				.getOwnIdentifier();
		// Without an identifier no message is offered, and returning null leaves nothing to send.
		if (text == null) {
			return null;
		}
		// Wraps the identifier in a single text/plain MIME record; its bytes use the platform
		// default charset.
		NdefMessage msg = new NdefMessage(NdefRecord.createMime("text/plain",
				text.getBytes()));
		return msg;
	}
}

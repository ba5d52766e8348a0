/*
 * Adds to the editable recipient view an address book button in its input row and listeners on the
 * inner edit field. Picking a suggestion commits the current input as a recipient and clears the
 * field; gaining focus notifies the LetterViewCallback. Both outward listeners are set through
 * setters and may be null, and then clicks and focus do nothing beyond the view itself.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import ru.pelraro.view.letterview.EditableLetterView;

/**
 * A recipient field with address suggestions while typing and an address book button.
 */
public class CompoundLetterView extends EditableLetterView {
	private AddressBookListener mAddressBookListener;
	private LetterViewCallback mCallback;

	public interface AddressBookListener {
		void onAddressBookClicked();
	}

	public CompoundLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ImageButton addressBook = new ImageButton(context);
		addressBook.setImageResource(android.R.drawable.ic_menu_add);
		addressBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is optional and can be set after construction, so it is read at
				// click time.
				if (mAddressBookListener != null) {
					mAddressBookListener.onAddressBookClicked();
				}
			}
		});
		mInputRow.addView(addressBook);
		// a picked suggestion ("Name <address>") becomes a recipient at once
		mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Commits the current input text, then clears the field and reports the state
				// change, in that order.
				commit(getInputText().toString());
				setInput("");
				notifyStateChanged();
			}
		});
		mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus is reported; losing it is ignored.
				if (hasFocus && mCallback != null) {
					mCallback.onInputFocused();
				}
			}
		});
	}

	/** The suggestions; null for none. The adapter must also be Filterable. */
	public void setAdapter(ListAdapter adapter) {
		// The cast to ListAdapter & Filterable lets the one argument meet the need of the edit's
		// setAdapter for both.
		mEdit.setAdapter((ListAdapter & Filterable) adapter);
	}

	public void setAddressBookListener(AddressBookListener listener) {
		mAddressBookListener = listener;
	}

	public void setLetterViewCallback(LetterViewCallback callback) {
		mCallback = callback;
	}
}

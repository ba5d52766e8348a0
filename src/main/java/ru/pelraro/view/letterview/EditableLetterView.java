package ru.pelraro.view.letterview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.RecipientItem;

/**
 * A recipient field: the recipients as chips (a tap removes one) above the input. Typing a
 * separator (comma, semicolon or new line) turns what was typed before it into recipients;
 * "Name &lt;address&gt;" gives the address.
 */
public class EditableLetterView extends LinearLayout {
	private final LinearLayout mLetters;
	protected final LinearLayout mInputRow;
	protected final AutoCompleteTextView mEdit;
	private final List<RecipientItem> mItems = new ArrayList<>();
	private OnLettersChangedListener mLettersListener;
	private OnStateChangedListener mStateListener;

	public interface OnStateChangedListener {
		void onStateChanged();
	}

	public interface OnLettersChangedListener {
		void onLettersChanged();
	}

	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			int end = Math.max(text.lastIndexOf(','), Math.max(text.lastIndexOf(';'), text.lastIndexOf('\n')));
			if (end >= 0) {
				commit(text.substring(0, end));
				setInput(text.substring(end + 1).trim());
			}
			notifyStateChanged();
		}
	};

	public EditableLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mLetters = new LinearLayout(context);
		mLetters.setOrientation(VERTICAL);
		addView(mLetters);
		mInputRow = new LinearLayout(context);
		addView(mInputRow);
		mEdit = new AutoCompleteTextView(context);
		mEdit.setThreshold(1);
		mInputRow.addView(mEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mEdit.addTextChangedListener(mTextWatcher);
	}

	/** Turns the separated entries of text into recipients. */
	protected void commit(String text) {
		for (String entry : text.split("[,;\\n]")) {
			int open = entry.lastIndexOf('<');
			int close = entry.lastIndexOf('>');
			String email = (open >= 0 && close > open ? entry.substring(open + 1, close) : entry).trim();
			if (!email.isEmpty()) {
				addRecipient(new RecipientItem(email));
			}
		}
	}

	protected void setInput(String text) {
		mEdit.removeTextChangedListener(mTextWatcher);
		mEdit.setText(text);
		mEdit.setSelection(text.length());
		mEdit.addTextChangedListener(mTextWatcher);
	}

	/** Adds a recipient unless its address is one already. */
	public void addRecipient(final RecipientItem item) {
		for (RecipientItem present : mItems) {
			if (present.getEmail().equalsIgnoreCase(item.getEmail())) {
				return;
			}
		}
		mItems.add(item);
		final TextView chip = new TextView(getContext());
		chip.setText(item.getEmail() + "  \u00d7");
		chip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mItems.remove(item);
				mLetters.removeView(chip);
				notifyLettersChanged();
			}
		});
		mLetters.addView(chip);
		notifyLettersChanged();
	}

	public int getRecipientCount() {
		return mItems.size();
	}

	/** The recipients' addresses, then what is typed and not yet a recipient. */
	public ArrayList<String> getEmails() {
		ArrayList<String> emails = new ArrayList<>();
		for (RecipientItem item : mItems) {
			emails.add(item.getEmail());
		}
		String input = getInputText().toString().trim();
		if (!input.isEmpty()) {
			emails.add(input);
		}
		return emails;
	}

	/** Whether the typed text can't be an address at all (no '@'), such as a name being looked up. */
	public boolean hasInvalidInput() {
		String input = getInputText().toString().trim();
		return !input.isEmpty() && input.indexOf('@') < 0;
	}

	public EditText getEditText() {
		return mEdit;
	}

	public CharSequence getInputText() {
		return mEdit.getText();
	}

	/** The field's own watcher of the input; remove it around a change that must not make recipients. */
	public TextWatcher getTextWatcher() {
		return mTextWatcher;
	}

	public void setOnLettersChangedListener(OnLettersChangedListener listener) {
		mLettersListener = listener;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mStateListener = listener;
	}

	protected void notifyStateChanged() {
		if (mStateListener != null) {
			mStateListener.onStateChanged();
		}
	}

	private void notifyLettersChanged() {
		if (mLettersListener != null) {
			mLettersListener.onLettersChanged();
		}
	}
}

/*
 * Lets the user pick contacts to share the app with. A ContactsLoader subclass reads the contacts
 * in the background, and a loading dialog stays up from view creation until the contacts arrive.
 * Tapping a row toggles its selection, and an adapter observer keeps the send button, empty view
 * and select-all item in step with the adapter. Sending checks the selection size and then runs a
 * ShareEvent, which starts a command built by the subclass through the data manager. The event
 * shows a cancellable sending dialog and finishes the activity on success.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.adapter.ContactsAdapter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.util.MessageNotifier;
import ru.pelraro.util.UserNotifier;

public abstract class RegShareChooserFragment extends BaseMailboxFragment
		implements LoaderManager.LoaderCallbacks {
	private ContactsAdapter adapter;
	private ListView contactsList;
	private Button sendButton;
	private View emptyView;
	/**
	 * Set in onCreate. getMailboxContext depends on it, so it must not be used before onCreate.
	 */
	protected CommonDataManager dataManager;
	/**
	 * Created once and reused. Its cancel listener is rebound to the current command each time it
	 * is shown.
	 */
	private ProgressDialog sendingDialog;
	private ProgressDialog loadingDialog;

	/**
	 * Holds the selected contacts for one share attempt. It ties the data manager's share result
	 * back to the fragment.
	 */
	private static class ShareEvent extends FragmentAccessEvent<RegShareChooserFragment, DataManager.ShareAppListener> {
		private static final long serialVersionUID = 708746159311718894L;
		private final List<Contact> mContacts;

		protected ShareEvent(RegShareChooserFragment owner, List<Contact> contacts) {
			super(owner);
			mContacts = contacts;
		}

		@Override
		public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
			RegShareChooserFragment owner = getOwnerOrThrow();
			// shareApp returns a Cancelable. startSending binds it to the sending dialog, so
			// cancelling the dialog cancels the share.
			owner.startSending(getDataManagerOrThrow().shareApp(callBackHolder, owner.createShareCommand(mContacts), this));
		}

		@NonNull
		@Override
		protected DataManager.ShareAppListener getCallHandler(@NonNull final RegShareChooserFragment fragment) {
			return new DataManager.ShareAppListener() {
				@Override
				public void onSuccess() {
					// Dismissing the dialog first means it is not left showing when the activity
					// finishes.
					fragment.closeOnShareSuccess();
				}

				@Override
				public void onError() {
					fragment.showShareError();
				}
			};
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader delivers a List of Contact, so this cast relies on the ContactsLoader used by
		// this fragment.
		onContactsLoaded(loader, (List<Contact>) data);
	}

	private void closeOnShareSuccess() {
		dismissSendingDialog();
		getActivity().finish();
	}

	private void showShareError() {
		UserNotifier.from(getContext()).builder().text(getShareErrorTextId()).withDefaults().show();
	}

	protected abstract int getShareErrorTextId();

	private DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The count shown on the button: for example, 3 selected contacts put "3" into the
			// template, and none puts an empty string.
			String selectCount = adapter.getSelectedContacts().isEmpty() ? "" : String.valueOf(adapter.getSelectedContacts().size());
			sendButton.setText(getString(R.string.reg_share_send_btn_template, selectCount));
			sendButton.setEnabled(!adapter.getSelectedContacts().isEmpty());
			sendButton.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			contactsList.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			// Makes onPrepareOptionsMenu run again, so the select-all item follows the current
			// contact count.
			getActivity().invalidateOptionsMenu();
		};
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the list has a header view, so adapter positions are shifted by one
			Contact contact = adapter.getContact(position - 1);
			contact.setSelected(!contact.isSelected());
			// Triggers adapterObserver, which refreshes the button text and enabled state after
			// the toggle.
			adapter.notifyDataSetChanged();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the toolbar menu with select-all would not be created.
		setHasOptionsMenu(true);
		dataManager = CommonDataManager.from(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reg_share_chooser_fragment, container, false);
		sendButton = (Button) view.findViewById(R.id.send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendContacts();
			}
		});
		emptyView = view.findViewById(R.id.empty_view);
		setupToolbar(view);
		setupContactsList(view);
		// The dialog is shown before the loader starts and is dismissed in onContactsLoaded.
		showLoadingDialog();
		// Loader id 0, with no arguments. The fragment itself receives the callbacks.
		getLoaderManager().initLoader(0, null, this);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dismissed on detach so the dialogs do not stay open without a host.
		dismissSendingDialog();
		dismissLoadingDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.toolbar_action_select_all:
			adapter.selectAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupToolbar(View viewContainer) {
		Toolbar toolbar = (Toolbar) viewContainer.findViewById(R.id.toolbar);
		toolbar.setTitle(getTitleText());
		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
	}

	private void setupContactsList(View viewContainer) {
		adapter = new ContactsAdapter(getActivity());
		contactsList = (ListView) viewContainer.findViewById(R.id.contacts_list);
		// The header is added before setAdapter, and passing false makes it unselectable. This is
		// the source of the one-position offset in itemClickListener.
		contactsList.addHeaderView(createListHeader(), null, false);
		contactsList.setAdapter(adapter);
		contactsList.setOnItemClickListener(itemClickListener);
		// From here on, every adapter change updates the button, the empty view and the list
		// visibility.
		adapter.registerDataSetObserver(adapterObserver);
	}

	private View createListHeader() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View header = inflater.inflate(R.layout.reg_share_chooser_header, null);
		TextView text = (TextView) header.findViewById(R.id.chooser_label);
		text.setText(getHeaderLabel());
		return header;
	}

	protected abstract String getHeaderLabel();

	private String getTitleText() {
		// The intent extra's key is itself a string resource. If the extra is missing, the default
		// share title is used.
		String title = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
		return title == null ? getString(R.string.reg_share_title) : title;
	}

	protected void sendContacts() {
		List<Contact> contacts = adapter.getSelectedContacts();
		// A rejected selection is shown as an error.
		// Sharing needs 1 to 100 contacts; 101 selected shows the exceed error.
		if (!isSelectionRejected(contacts)) {
			runAccessEvent(new ShareEvent(this, contacts));
		}
	}

	protected abstract AsyncCommand createShareCommand(List<Contact> contacts);

	private void startSending(Cancelable dataEvent) {
		showSendingDialog(dataEvent);
	}

	private boolean isSelectionRejected(List<Contact> contacts) {
		// Each rejected case shows its own message through MessageNotifier before returning true.
		if (contacts.size() == 0) {
			MessageNotifier.from(getContext()).builder()
				.text(R.string.reg_share_chooser_empty_error).show();
		} else if (contacts.size() > 100) {
			MessageNotifier.from(getContext()).builder()
				.text(R.string.reg_share_chooser_exceed_error).show();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The loading dialog is dismissed before the contacts are set.
	 */
	public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> contacts) {
		dismissLoadingDialog();
		adapter.setContacts(contacts);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Empties the list when the loader is reset, so that data the loader has dropped is no
		// longer shown.
		adapter.clearContacts();
	}

	/**
	 * Caches the last delivered list in contacts. Starting again redelivers that cache instead of
	 * querying once more. Subclasses supply the content URI, projection, selection, sort order and
	 * row parsing.
	 */
	protected abstract static class ContactsLoader extends AsyncTaskLoader {
		private List<Contact> contacts = null;
		private final Context context;

		public ContactsLoader(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Object loadInBackground() {
			return loadContacts();
		}

		@Override
		public void deliverResult(Object data) {
			deliverContacts((List<Contact>) data);
		}

		@Override
		public void onCanceled(Object data) {
			cancelDelivery((List<Contact>) data);
		}

		protected abstract String getSortOrder();

		protected abstract String getSelection();

		protected abstract String[] getProjection();

		protected abstract Collection<Contact> readContacts(Cursor cursor);

		protected abstract Uri getUri();

		@Override
		protected void onStartLoading() {
			// A cached list is delivered at once. With no cache, forceLoad queues a new background
			// load.
			if (contacts != null) {
				deliverContacts(contacts);
			} else {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		public List<Contact> loadContacts() {
			List<Contact> contactList;
            if (Permission.READ_CONTACTS.isGranted(context)) {
                // Runs with null selection arguments. If the cursor is null, the result stays an
                // empty list.
                Cursor cursor = context.getContentResolver().query(getUri(), getProjection(), getSelection(), null, getSortOrder());
                contacts = new ArrayList<Contact>();

                if (cursor != null) {
                    try {
                        contacts.addAll(readContacts(cursor));
                    } finally {
                        // Closed in finally, so the cursor is released even if readContacts
                        // throws.
                        cursor.close();
                    }
                }
                contactList = contacts;
            } else {
                // Without the contacts permission, an empty list is returned and nothing is
                // cached.
                contactList = new ArrayList<Contact>();
            }
			
			return contactList;
		}

		public void cancelDelivery(List<Contact> resultList) {
			super.onCanceled(resultList);
			releaseContacts(resultList);
		}

		/**
		 * The list is cached even when it is not delivered. Delivery happens only while the loader
		 * is started. releaseContacts does nothing here, so the release calls matter only to
		 * subclasses that override it.
		 */
		public void deliverContacts(List<Contact> resultList) {
			if (isReset() && resultList != null) {
				releaseContacts(resultList);
			}

			contacts = resultList;

			if (isStarted()) {
				super.deliverResult(resultList);
			}

			if (resultList != null) {
				releaseContacts(resultList);
			}
		}

		/**
		 * A hook for freeing the resources behind a list. The base version does nothing.
		 */
		protected void releaseContacts(List<Contact> resultList) {
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Cancels any running load and drops the cache, so the next start queries again.
			onStopLoading();
			if (contacts != null) {
				releaseContacts(contacts);
				contacts = null;
			}
		}
	};

	protected String getMessageType() {
		// Returns null when the intent has no "msg_type" extra.
		return getActivity().getIntent().getStringExtra("msg_type");
	}

	protected MailboxContext getMailboxContext() {
		return dataManager.getMailboxContext();
	}

	private void showSendingDialog(final Cancelable command) {
		// Repeated calls while the dialog is showing do nothing. The dialog is built once, and its
		// cancel listener is set for the command of each call that shows it.
		if (sendingDialog != null) {
			if (sendingDialog.isShowing()) {
				return;
			}
		} else {
			sendingDialog = new ProgressDialog(getActivity());
			sendingDialog.setMessage(getString(R.string.sending));
			// A touch outside the dialog does not cancel it, so sending is stopped only through
			// the cancel listener.
			sendingDialog.setCanceledOnTouchOutside(false);
		}
		sendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancels the share command bound by the call that showed the dialog.
				command.cancel();
			}
		});
		sendingDialog.show();
	}

	private void dismissSendingDialog() {
		if (sendingDialog != null && sendingDialog.isShowing()) {
			sendingDialog.dismiss();
		}
	}

	private void showLoadingDialog() {
		// A new dialog is built on each call, and the field keeps only the latest one.
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage(getActivity().getString(R.string.mailbox_progress_load_addressbook));
		loadingDialog.show();
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reg_shar_chooser, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Select-all is hidden while there are no contacts. It becomes visible again after the
		// adapter observer invalidates the menu.
		menu.findItem(R.id.toolbar_action_select_all).setVisible(adapter.getCount() != 0);
	}
}

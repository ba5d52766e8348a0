package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.CommonFolderController;
import ru.pelraro.mailbox.content.folders.OrdinaryFolderController;
import ru.pelraro.mailbox.content.folders.ThreadsController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SearchActivity;

/**
 * The current folder's mail: as threads when the threads option is on (mixed with the meta
 * threads where the account has them), else as messages. The list shows once the account's
 * folders hold the folder, as the server can't give the mail of a folder the app doesn't know.
 * A change of the threads option shows the list again. The toolbar shows the folder's name and
 * leads to the search.
 */
public class MailListFragment extends BaseMessagesFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getListListeners().add(this);
		runEvent(new FoldersEvent(this));
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		MailBoxFolder folder = getDataManager().getFolder(new AccessCallBackHolder(null, null), getDataManager().getCurrentFolderId());
		if (getView() != null && folder != null && (ThreadPreferenceActivity.PREF_THREADS_ENABLED.equals(key)
				|| ThreadPreferenceActivity.getAccountKey(getDataManager().getActiveLogin()).equals(key))) {
			onFolderChanged(folder);
		}
	}

	@NonNull
	@Override
	public AdapterFactory createAdapterFactory() {
		return new AdapterFactory();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.mail_list_fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initToolbar();
		initList();
		updateTitle();
	}

	@Override
	protected BaseMessagesController<?, ?, ?> createController() {
		MailBoxFolder folder = getDataManager().getFolder(new AccessCallBackHolder(null, null), getDataManager().getCurrentFolderId());
		return folder == null ? null : createController(folder);
	}

	private BaseMessagesController<?, ?, ?> createController(MailBoxFolder folder) {
		MailItemActionsHandler actions = new MailItemActionsHandler(this);
		boolean threads = isThreadsEnabled() && !MailBoxFolder.isVirtual(folder.getId()) && !MailBoxFolder.isOutbox(folder.getId());
		if (threads && getDataManager().isFeatureSupported(MailFeature.META_THREADS)) {
			return new CommonFolderController(getActivity(), getListOwner(), new HeadersCallback<MailListItem<?>>(), this, this, actions,
					folder, this, getActivity());
		} else if (threads) {
			return new ThreadsController(this, getListOwner(), this, new HeadersCallback<MailThreadRepresentation>(), actions, folder, this);
		}
		return new OrdinaryFolderController(getActivity(), this, getListOwner(), this, new HeadersCallback<MailMessage>(), actions,
				folder, this, getActivity());
	}

	@Override
	protected void onFolderChanged(MailBoxFolder folder) {
		attachController(createController(folder));
		updateTitle();
	}

	/** The folder list came or changed: the title follows, and a list that waited for its folder shows. */
	private void onFoldersChanged(List<MailBoxFolder> folders) {
		updateTitle();
		for (MailBoxFolder folder : folders) {
			if (getMessagesController() == null && getView() != null && folder.getId() == getDataManager().getCurrentFolderId()) {
				onFolderChanged(folder);
			}
		}
	}

	private void updateTitle() {
		String name = MailBoxFolder.getName(getActivity(), getDataManager().getCurrentFolderId());
		setActionBarTitle(name != null ? name : getString(R.string.app_name));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mail_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_search) {
			startActivity(new Intent(getActivity(), SearchActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static class FoldersEvent extends FragmentAccessEvent<MailListFragment, DataManager.FolderChangeListener> {
		private static final long serialVersionUID = 1L;

		FoldersEvent(MailListFragment owner) {
			super(owner);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().registerRealFolderObserver(holder, this);
		}

		@Override
		public void onDetach() {
			CommonDataManager dataManager = getDataManager();
			if (dataManager != null) {
				dataManager.unregisterResourceObserver(this);
			}
			super.onDetach();
		}

		@NonNull
		@Override
		protected DataManager.FolderChangeListener getCallHandler(@NonNull final MailListFragment owner) {
			return new DataManager.FolderChangeListener() {
				@Override
				public void onChanged(List<MailBoxFolder> list) {
					owner.onFoldersChanged(list);
				}
			};
		}
	}
}

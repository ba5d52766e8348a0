/*
 * Observer event that pushes changed mail items from the data manager into the owning fragment's
 * items view and reacts to access outcomes for the observed folder. getCallHandler supplies the
 * listener the data manager calls, and its onChanged routes through update. The access callbacks
 * show progress, flag denied access on the adapter for the folder on screen, and on cancellation
 * restart the app in a cleared task.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.MailItemsView;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;

public abstract class MailItemsObserveEvent<T extends MailListItem<?>, ID extends Serializable> extends BaseObserveEvent<MailFragment, DataManager.OnMailItemChangedListener<T>, ID> {
	public MailItemsObserveEvent(MailFragment owner, UpdateQuery<ID> query) {
		super(owner, query);
	}

	@Override
	@NonNull
	protected DataManager.OnMailItemChangedListener<T> getCallHandler(@NonNull final MailFragment owner) {
		// This listener's getReceiver reads the owner passed in here rather than getOwner(), and
		// it does no null check.
		return new DataManager.OnMailItemChangedListener<T>() {
			@Override
			public void onChanged(List<T> mailObjects, long folderId) {
				update(getReceiver(), mailObjects, folderId);
			}

			private MailItemsView<T> getReceiver() {
				return (MailItemsView<T>) owner.getItemsView();
			}
		};
	}

	/**
	 * onDataLoaded fires only when the list goes from empty to filled. For example, 0 items before
	 * and 5 after triggers it, while 3 before and 5 after, or 0 before and 0 after, does not. The
	 * old count must be read before setItems replaces the list.
	 */
	private void update(MailItemsView<T> itemsView, List<T> mailObjects, long folderId) {
		itemsView.setFolderId(folderId);
		int oldItemCount = itemsView.getAdapter().getItemCount();
		itemsView.setItems(mailObjects);
		if (oldItemCount == 0 && mailObjects.size() > 0) {
			itemsView.onDataLoaded();
		}
	}

	@Override
	public void onFolderAccessDenied(AccessCallBack callback, MailBoxFolder folder) {
		super.onFolderAccessDenied(callback, folder);
		MailItemsView<T> receiver = getReceiver();
		CommonDataManager dataManager = getDataManager();
		// A denial for a folder other than the current one leaves the view alone, for example a
		// denial for folder 7 while folder 3 is shown.
		if(receiver != null && dataManager != null && dataManager.getCurrentFolderId() == folder.getId()) {
			receiver.getAdapter().onAccessDenied();
		}
	}

	@CheckForNull
	@Nullable
	private MailItemsView<T> getReceiver() {
		MailFragment owner = getOwner();
		// Returns null once the owner is gone, and each caller in this class checks for that.
		return owner != null ? (MailItemsView<T>) owner.getItemsView() : null;
	}

	@Override
	protected void onAccess() {
		super.onAccess();
		MailItemsView<T> receiver = getReceiver();
		if (receiver != null) {
			receiver.showProgress();
		}
	}

	@Override
	public boolean onCancelled() {
		MailFragment owner = getOwner();
		if (owner != null && owner.isAdded()) {
			BaseMailActivity activity = (BaseMailActivity) owner.getActivity();
			// This check keeps repeated cancellations from stacking several restarts.
			if (!activity.isClearTaskRunning()) {
				// Restart in a fresh task
				Intent intent = new Intent(activity, ClearTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		// Returns false on every path, whether or not a restart was started.
		return false;
	}
}

package ru.pelraro.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The base of the mail screens. It deals with refused data actions: one refused because the data
 * manager has not started yet runs again once it has; one refused for a folder's password asks
 * for the password and runs again once the folder is logged into; the others, no account among
 * them, are only logged, as no sign-in or PIN screen is built.
 */
@LogConfig(logTag = "BaseMailActivity", logLevel = Level.D)
public abstract class BaseMailActivity extends AppCompatActivity implements AccessibilityErrorDelegate {
	private static final Log LOG = Log.getLog(BaseMailActivity.class);
	private FolderLogin mFolderLogin;

	public boolean isClearTaskRunning() {
		return ClearTaskActivity.isRunning();
	}

	@Override
	public void onAccessDenied(AccessibilityException error, final AccessCallBack callBack) {
		if (error.getReason() == AccessibilityException.Reason.DATA_MANAGER && callBack != null
				&& !CommonDataManager.from(this).isInitialized()) {
			CommonDataManager.from(this).addInitializedListener(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						callBack.onAccessed();
					}
				}
			});
		} else {
			LOG.w("Refused: " + error.getMessage());
		}
	}

	/** Asks for the folder's password; a refusal for the folder while its dialog shows joins it. */
	@Override
	public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
		if (mFolderLogin == null || mFolderLogin.mFolder.getId() != folder.getId()) {
			mFolderLogin = new FolderLogin(folder);
			mFolderLogin.ask(R.string.folder_password);
		}
		if (callBack != null) {
			mFolderLogin.mCallBacks.add(callBack);
		}
	}

	/**
	 * A folder's login: a plain password dialog whose OK logs into the folder, after which the
	 * refused actions run again; a wrong password or a failure asks again; Cancel gives up.
	 */
	private class FolderLogin implements DataManager.Callback<DataManager.FolderLoginListener>, DataManager.FolderLoginListener {
		private final MailBoxFolder mFolder;
		private final List<AccessCallBack> mCallBacks = new ArrayList<>();

		FolderLogin(MailBoxFolder folder) {
			mFolder = folder;
		}

		void ask(int message) {
			final EditText password = new EditText(BaseMailActivity.this);
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			new AlertDialog.Builder(BaseMailActivity.this).setTitle(mFolder.getName()).setMessage(message).setView(password)
					.setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCancelled();
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							login(password.getText().toString());
						}
					}).show();
		}

		private void login(String password) {
			CommonDataManager dataManager = CommonDataManager.from(BaseMailActivity.this);
			try {
				dataManager.loginInFolder(new AccessCallBackHolder(BaseMailActivity.this, null), dataManager.getMailboxContext(),
						new FolderLoginParams(mFolder.getId(), password), this);
			} catch (AccessibilityException e) {
				BaseMailActivity.this.onAccessDenied(e, null);
			}
		}

		@Override
		public void handle(DataManager.Call<DataManager.FolderLoginListener> call) {
			call.call(this);
		}

		@Override
		public void onAuthFailed(MailboxProfile failed) {
			onError();
		}

		@Override
		public void onAccessDenied() {
			ask(R.string.wrong_folder_password);
		}

		@Override
		public void onSuccess() {
			mFolderLogin = null;
			for (AccessCallBack callBack : mCallBacks) {
				callBack.onAccessed();
			}
		}

		@Override
		public void onError() {
			ask(R.string.operation_unsuccess);
		}

		@Override
		public void onCancelled() {
			mFolderLogin = null;
			for (AccessCallBack callBack : mCallBacks) {
				callBack.onCancelled();
			}
		}
	}
}

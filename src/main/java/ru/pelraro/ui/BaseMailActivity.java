package ru.pelraro.ui;

import android.support.v7.app.AppCompatActivity;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The base of the mail screens. It deals with refused data actions: one refused because the data
 * manager has not started yet runs again once it has; the others, no account among them, are only
 * logged, as no sign-in, PIN or folder password screen is built.
 */
@LogConfig(logTag = "BaseMailActivity", logLevel = Level.D)
public abstract class BaseMailActivity extends AppCompatActivity implements AccessibilityErrorDelegate {
	private static final Log LOG = Log.getLog(BaseMailActivity.class);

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

	@Override
	public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
		LOG.w("Folder " + folder.getId() + " is locked");
	}
}

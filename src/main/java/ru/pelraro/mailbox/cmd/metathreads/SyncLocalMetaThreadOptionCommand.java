package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.WriteDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Brings the device in line with the account's meta-thread option: while it is off, the inbox
 * shows no meta threads, so the stored ones go (when it is on, the next sync brings them). Answers
 * the number of rows deleted.
 */
public class SyncLocalMetaThreadOptionCommand extends WriteDbCommand<SyncLocalMetaThreadOptionCommand.Params, MetaThread, Integer> {

	public SyncLocalMetaThreadOptionCommand(Context context, Params params) {
		super(context, MetaThread.class, params);
	}

	@Override
	protected CommonResponse<MetaThread, Integer> write() throws SQLException {
		if (getParams().mEnabled) {
			return CommonResponse.count(0);
		}
		DeleteBuilder<MetaThread, Long> delete = this.<MetaThread, Long>getDao(MetaThread.class).deleteBuilder();
		delete.where().eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(getParams().mLogin));
		int count = delete.delete();
		if (count > 0) {
			getContext().getContentResolver().notifyChange(MetaThread.getContentUri(getParams().mLogin), null);
		}
		return CommonResponse.count(count);
	}

	public static class Params {
		private final String mLogin;
		private final boolean mEnabled;

		public Params(String login, boolean enabled) {
			mLogin = login;
			mEnabled = enabled;
		}
	}
}

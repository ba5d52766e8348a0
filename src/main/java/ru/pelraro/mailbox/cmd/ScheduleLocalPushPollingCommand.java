package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Configuration;

/**
 * (Re)starts the polling for new mail with the configuration's period, or every 15 minutes when it
 * sets none.
 */
public class ScheduleLocalPushPollingCommand extends AsyncCommand<Configuration, Void> {
	private static final int DEFAULT_PERIOD_MINUTES = 15;
	private final Context mContext;

	public ScheduleLocalPushPollingCommand(Context context, Configuration configuration) {
		super(configuration);
		mContext = context;
	}

	@Override
	protected Void onExecute(CommandContext context) {
		int minutes = getParams().getLocalPushPollingPeriod();
		((MailApplication) mContext.getApplicationContext()).getPushTransport()
				.register(TimeUnit.MINUTES.toMillis(minutes > 0 ? minutes : DEFAULT_PERIOD_MINUTES));
		return null;
	}
}

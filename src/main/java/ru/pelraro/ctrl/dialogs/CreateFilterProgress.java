/*
 * Sends one filter-creation request while the base class's non-cancelable spinner shows, then
 * turns the outcome into a toast and a result for the target. The request starts in onCreate, the
 * data manager answers through a callback that reaches the listener methods only while attached,
 * and every path ends in finish with RESULT_OK or RESULT_CANCELED.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Creates a filter on the server while the spinner shows. The senders the server left out (they
 * have a filter already) and failures are told in a toast; the target gets RESULT_OK once the
 * filter exists.
 */
public class CreateFilterProgress extends ProgressDialogFragment implements DataManager.CreateFilterListener {

	public static CreateFilterProgress newInstance(FilterParameters parameters, String account) {
		CreateFilterProgress dialog = new CreateFilterProgress();
		Bundle args = new Bundle();
		args.putSerializable("filter_parameters", parameters);
		args.putString("account_name", account);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, so a configuration change does not send the request twice.
		if (savedInstanceState == null) {
			createFilter();
		}
	}

	private void createFilter() {
		Activity activity = getActivity();
		// Access errors go to the activity only when it implements the delegate; otherwise the
		// holder gets null.
		AccessCallBackHolder holder = new AccessCallBackHolder(activity instanceof AccessibilityErrorDelegate
				? (AccessibilityErrorDelegate) activity : null, null);
		try {
			CommonDataManager.from(activity).createFilter(getArguments().getString("account_name"), holder,
					(FilterParameters) getArguments().getSerializable("filter_parameters"), new DataManager.Callback<DataManager.CreateFilterListener>() {
						@Override
						public void handle(DataManager.Call<DataManager.CreateFilterListener> call) {
							// An answer that comes after the fragment is detached is dropped, and
							// nothing calls finish for it.
							if (isAdded()) {
								call.call(CreateFilterProgress.this);
							}
						}
					});
		} catch (AccessibilityException e) {
			// When access is denied no callback will come, so the error goes to the holder and the
			// dialog closes at once.
			holder.onAccessDenied(e);
			finish(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public void onSuccess(List<String> errors) {
		showTaken(errors);
		finish(Activity.RESULT_OK);
	}

	@Override
	public void onError(List<String> errors, String errorType) {
		// With no senders listed, the generic failure toast is shown and it also finishes; with
		// senders, their toast takes its place.
		if (!showTaken(errors)) {
			onError();
			return;
		}
		finish(Activity.RESULT_CANCELED);
	}

	@Override
	public void onError() {
		Toast.makeText(getActivity(), R.string.operation_unsuccess, Toast.LENGTH_LONG).show();
		finish(Activity.RESULT_CANCELED);
	}

	private boolean showTaken(List<String> senders) {
		if (senders.isEmpty()) {
			return false;
		}
		Toast.makeText(getActivity(), getString(R.string.filter_senders_exist, TextUtils.join(", ", senders)), Toast.LENGTH_LONG).show();
		return true;
	}
}

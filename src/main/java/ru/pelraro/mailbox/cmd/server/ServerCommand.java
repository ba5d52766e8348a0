package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A command of the mail server. One request form for every command: {@code POST <base URI>api/<getMethod()>}
 * with a JSON object body, getRequestParams() plus {@code "token"}, the token AccountManager keeps for
 * getLogin()'s account (none when getLogin() is null). The base URI is the setting
 * MailApplication.getBaseUri(). The answer is {@code {"status": S, "body": {...}}}, a failure with
 * {@code "error": {"code": n, "description": "..."}}. OK and NOT_MODIFIED become those statuses with
 * the data onPostExecuteRequest makes of the answer; any other S becomes the CommandStatus or
 * MailCommandStatus class of that name with the ResponseError.Data (see onErrorStatus), an unknown
 * one ERROR; a request that could not reach the server gives NOT_EXECUTED, any other failure ERROR,
 * with the exception.
 */
@LogConfig(logTag = "ServerCommand", logCategory = "NETWORK")
public abstract class ServerCommand<P, T> extends NetworkCommand<P, T> {
	private static final Log LOG = Log.getLog(ServerCommand.class);
	private static final Class<?>[] STATUS_HOLDERS = {CommandStatus.class, MailCommandStatus.class};

	private final Context mContext;

	public ServerCommand(Context context, P params) {
		super(params);
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public static boolean statusOK(Object result) {
		return result instanceof CommandStatus.OK;
	}

	/** The server method; every command that sends the request names one. */
	protected String getMethod() {
		throw new UnsupportedOperationException(getClass().getName() + " names no server method");
	}

	/** The request's parameters, the token aside. */
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject();
	}

	/** The account whose token goes with the request: that of MailboxRequest params, else none. */
	protected String getLogin() {
		return getParams() instanceof MailboxRequest ? ((MailboxRequest) getParams()).getLogin() : null;
	}

	protected abstract T onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException;

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		try {
			JSONObject request = getRequestParams();
			String login = getLogin();
			if (login != null) {
				request.put("token", Authenticator.peekToken(mContext, login));
			}
			URL url = new URL(new URL(((MailApplication) mContext.getApplicationContext()).getBaseUri()), "api/" + getMethod());
			Response response = post(url, request);
			String status = response.getStatus();
			if ("OK".equals(status)) {
				return new CommandStatus.OK<>(onPostExecuteRequest(response));
			} else if ("NOT_MODIFIED".equals(status)) {
				return new CommandStatus.NOT_MODIFIED<>(onPostExecuteRequest(response));
			}
			LOG.w(getMethod() + ": " + status + " " + response.getError());
			return onErrorStatus(status, response);
		} catch (IOException e) {
			LOG.w(getClass().getSimpleName() + " did not reach the server", e);
			return new CommandStatus.NOT_EXECUTED<>(e);
		} catch (JSONException | PostExecuteException | RuntimeException e) {
			LOG.w(getClass().getSimpleName() + " failed", e);
			return new CommandStatus.ERROR<>(e);
		}
	}

	/**
	 * The status of a failed answer: the CommandStatus or MailCommandStatus nested class named S,
	 * made with the answer's ResponseError.Data; ERROR when none fits. A command whose status
	 * carries other data (NO_MSG: the ServerRequest asked for) overrides this.
	 */
	protected CommandStatus<?> onErrorStatus(String status, NetworkCommand.Response response) {
		ResponseError.Data error = response.getError();
		for (Class<?> holder : STATUS_HOLDERS) {
			for (Class<?> type : holder.getClasses()) {
				if (type.getSimpleName().equals(status) && CommandStatus.class.isAssignableFrom(type)) {
					for (Constructor<?> constructor : type.getConstructors()) {
						Class<?>[] params = constructor.getParameterTypes();
						if (params.length == 1 && params[0].isAssignableFrom(ResponseError.Data.class)) {
							try {
								return (CommandStatus<?>) constructor.newInstance(error);
							} catch (ReflectiveOperationException e) {
								LOG.w("No status " + status, e);
							}
						}
					}
				}
			}
		}
		return new CommandStatus.ERROR<>(error);
	}
}

package ru.pelraro.mailbox.cmd.server;

/**
 * A request key of two parts, such as an item id and the account it belongs to.
 */
public class ServerRequest<F, S> {
	private final F mFirst;
	private final S mSecond;

	public ServerRequest(F first, S second) {
		mFirst = first;
		mSecond = second;
	}

	public F getFirst() {
		return mFirst;
	}

	public S getSecond() {
		return mSecond;
	}

	@Override
	public String toString() {
		return "ServerRequest{" + mFirst + ", " + mSecond + "}";
	}
}

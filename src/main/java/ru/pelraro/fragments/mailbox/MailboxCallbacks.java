/*
 * Callbacks for a task that reports errors, progress counts per URL, per-item results, messages
 * and completion.
 */
package ru.pelraro.fragments.mailbox;

public interface MailboxCallbacks {

	void onError(String error);

	void onProgress(String url, int itemsProcessed, int itemCount);

	void onResult(String id, String finalPath, int code, int status, String reasonPhrase);

	void onMessage(String message);

	void onFinish();
}

package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.HeaderEventError;

/**
 * The screen of a list controller: it tells the user what went wrong with the list's load.
 */
public interface ControllerListener {
	void onHeadersError(HeaderEventError error);
}

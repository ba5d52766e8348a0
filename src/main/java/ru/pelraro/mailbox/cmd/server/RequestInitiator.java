package ru.pelraro.mailbox.cmd.server;

/**
 * Who started a request: the app on its own (BACKGROUND), the user's explicit action (MANUAL), or
 * the ordinary flow of the screens (STANDARD).
 */
public enum RequestInitiator {
	STANDARD, MANUAL, BACKGROUND
}

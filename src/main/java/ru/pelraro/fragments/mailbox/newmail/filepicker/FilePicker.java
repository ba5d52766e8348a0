package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * Picks files for a new mail, from a source, with options, a configuration and callbacks.
 */
public interface FilePicker {

	class FilePickerOptions {
	}

	interface FilePickerCallbacks {
	}

	class FilePickerConfig {
	}
}

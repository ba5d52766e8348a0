package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * Told when a file picker fails.
 */
public interface FilePickerErrorListener {
}

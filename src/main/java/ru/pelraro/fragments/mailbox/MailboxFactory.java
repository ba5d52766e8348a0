/*
 * Factory contract for two helpers. One is an error delegate wired to an accessibility error
 * delegate, an error listener and a file picker error listener. The other is a file picker built
 * from its source, options, callbacks and config.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePicker;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePickerErrorListener;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePickerSource;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;

public interface MailboxFactory {
    ErrorDelegate createErrorHandler(AccessibilityErrorDelegate accessibilityErrorDelegate,
                                     ErrorDelegate.ErrorListener listener, FilePickerErrorListener filePickerErrorListener);
    FilePicker createFilePicker(FilePickerSource source, FilePicker.FilePickerOptions filePickerOptions, FilePicker.FilePickerCallbacks filePickerCallbacks, FilePicker.FilePickerConfig filePickerConfig);
}

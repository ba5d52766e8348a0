package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * Where a file picker takes its files from.
 */
public enum FilePickerSource {
	GALLERY, CAMERA, FILES
}

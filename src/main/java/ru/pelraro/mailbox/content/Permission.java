package ru.pelraro.mailbox.content;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * The runtime permissions the app asks for.
 */
public enum Permission {
    READ_CONTACTS(Manifest.permission.READ_CONTACTS),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String mName;

    Permission(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, mName) == PackageManager.PERMISSION_GRANTED;
    }

    /** True while the user has not granted it, so the app has to ask. */
    public boolean shouldBeRequested(Context context) {
        return !isGranted(context);
    }
}

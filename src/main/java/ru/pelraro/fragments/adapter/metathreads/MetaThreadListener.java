package ru.pelraro.fragments.adapter.metathreads;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.MetaThread;

/**
 * Hears what the user does on a meta-thread row and its quick-action panel.
 */
public interface MetaThreadListener {
    void onActionsOpened(@NonNull MetaThread metaThread);

    void onMoveToBin(@NonNull MetaThread metaThread);

    void onMarkRead(@NonNull MetaThread metaThread);

    void onClick(@NonNull MetaThread metaThread);

    void onActionsClosed(@NonNull MetaThread metaThread);
}

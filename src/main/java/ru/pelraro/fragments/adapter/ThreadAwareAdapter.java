package ru.pelraro.fragments.adapter;

import android.support.v4.app.Fragment;

/**
 * An adapter that shows the messages of the thread its screen shows.
 */
public interface ThreadAwareAdapter {
    void setThreadFragment(Fragment threadFragment);
}

/*
 * Holds a screen's data source and its observers. notifyDataChanged calls onDataChanged on each
 * observer in the order they were added.
 */
package ru.pelraro.mailbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the adapters of a list screen when the screen's data changed.
 */
public class MailDataNotifier {

    private final MailDataSource mDataSource;
    /**
     * Copy-on-write, so observers can be replaced or added while a notification loop runs over its
     * snapshot.
     */
    private final List<DataObserver> mObservers = new CopyOnWriteArrayList<>();

    public MailDataNotifier(MailDataSource dataSource) {
        mDataSource = dataSource;
    }

    public MailDataSource getDataSource() {
        return mDataSource;
    }

    public void setObservers(List<DataObserver> observers) {
        mObservers.clear();
        mObservers.addAll(observers);
    }

    /**
     * Appends without filtering, so an observer added twice is notified twice.
     */
    public void addObservers(List<DataObserver> observers) {
        mObservers.addAll(observers);
    }

    public void notifyDataChanged() {
        for (DataObserver observer : mObservers) {
            observer.onDataChanged();
        }
    }
}

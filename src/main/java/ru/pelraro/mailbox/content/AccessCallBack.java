package ru.pelraro.mailbox.content;

/**
 * Told how a refused data action ended after the screen dealt with the refusal.
 */
public interface AccessCallBack {

    /** Access was granted (PIN entered, signed in, folder unlocked): the action may run again. */
    void onAccessed();

    /** The user gave up; returns true when the refusal was handled. */
    boolean onCancelled();
}

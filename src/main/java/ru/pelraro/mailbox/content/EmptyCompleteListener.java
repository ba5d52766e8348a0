package ru.pelraro.mailbox.content;

/**
 * A completion listener for an event whose results are taken while it runs.
 */
public class EmptyCompleteListener implements DataManager.OnCompleteListener {

    @Override
    public void onCompleted() {
    }
}

/*
 * Carries an account and the notification type of its current sending operation as an immutable
 * pair, built through the nested Builder. The builder's values are copied once, in build, so
 * changing the builder later does not alter a status that was already built. Any field that was
 * never set stays null.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailapp.service.sendmessage.NotificationType;

/**
 * The state of sending an account's queued messages, for the progress notification.
 */
public class SendMessageProgressDetachableStatus {

    private final String mMessageAccount;
    private final NotificationType mCurrentOperationStatus;

    private SendMessageProgressDetachableStatus(Builder builder) {
        mMessageAccount = builder.mMessageAccount;
        mCurrentOperationStatus = builder.mCurrentOperationStatus;
    }

    /**
     * Each call returns a fresh builder, so statuses made from different builders share no state.
     */
    public static Builder getBuilder() {
        return new Builder();
    }

    public String getMessageAccount() {
        return mMessageAccount;
    }

    public NotificationType getCurrentOperationStatus() {
        return mCurrentOperationStatus;
    }

    public static class Builder {
        private String mMessageAccount;
        private NotificationType mCurrentOperationStatus;

        public Builder setMessageAccount(String account) {
            mMessageAccount = account;
            return this;
        }

        public Builder setCurrentOperationStatus(NotificationType status) {
            mCurrentOperationStatus = status;
            return this;
        }

        public SendMessageProgressDetachableStatus build() {
            return new SendMessageProgressDetachableStatus(this);
        }
    }
}

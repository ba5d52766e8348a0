/*
 * Defines the message fields that a cache query can test, each reading one value from a
 * MailMessage. Each constant follows one of three matching rules. Text fields do a
 * case-insensitive substring test. DATE_AFTER overrides matches with a lower-bound test on the
 * date. The rest compare values, with numbers compared as long. IndexQuery calls matches for each
 * of its parameters.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Locale;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * The fields of a cached message that searches test. Text fields match when they contain the
 * value, ignoring case; DATE_AFTER matches messages not older than the value; the others match
 * an equal value.
 */
public enum CacheIndexField implements IndexField<MailMessage, Object> {
    ACCOUNT {
        @Override
        public Object getValue(MailMessage item) {
            return item.getAccountName();
        }
    },
    FOLDER {
        @Override
        public Object getValue(MailMessage item) {
            return item.getFolderId();
        }
    },
    ID {
        @Override
        public Object getValue(MailMessage item) {
            return item.getId();
        }
    },
    THREAD {
        @Override
        public Object getValue(MailMessage item) {
            return item.getMailThreadId();
        }
    },
    UNREAD {
        @Override
        public Object getValue(MailMessage item) {
            return item.isUnread();
        }
    },
    FLAGGED {
        @Override
        public Object getValue(MailMessage item) {
            return item.isFlagged();
        }
    },
    HAS_ATTACH {
        @Override
        public Object getValue(MailMessage item) {
            return item.hasAttaches();
        }
    },
    TRANSACTION_CATEGORY {
        @Override
        public Object getValue(MailMessage item) {
            return item.getTransactionCategory();
        }
    },
    /**
     * Its query value must be a Number in the same units as getDate. A message dated exactly at
     * that value matches.
     */
    DATE_AFTER {
        @Override
        public Object getValue(MailMessage item) {
            return item.getDate();
        }

        @Override
        public boolean matches(MailMessage item, Object value) {
            return item.getDate() >= ((Number) value).longValue();
        }
    },
    FROM(true) {
        @Override
        public Object getValue(MailMessage item) {
            return item.getFrom();
        }
    },
    TO(true) {
        @Override
        public Object getValue(MailMessage item) {
            return item.getTo();
        }
    },
    SUBJECT(true) {
        @Override
        public Object getValue(MailMessage item) {
            return item.getSubject();
        }
    },
    /** Sender, recipients, subject or snippet. */
    TEXT(true) {
        @Override
        public Object getValue(MailMessage item) {
            // The parts are joined by newlines, so a query without a newline matches inside one
            // part only. It cannot span the end of the subject and the start of the snippet.
            return item.getFrom() + "\n" + item.getTo() + "\n" + item.getSubject() + "\n" + item.getSnippet();
        }
    };

    private final boolean mText;

    /**
     * Constants declared without an argument compare by value, not as text.
     */
    CacheIndexField() {
        this(false);
    }

    CacheIndexField(boolean text) {
        mText = text;
    }

    @Override
    public boolean matches(MailMessage item, Object value) {
        Object own = getValue(item);
        if (mText) {
            // Both sides are lowered with Locale.ROOT, so the result does not depend on the device
            // language: the query "report" matches the subject "Weekly Report". A null on either
            // side never matches.
            return own != null && value != null
                    && own.toString().toLowerCase(Locale.ROOT).contains(value.toString().toLowerCase(Locale.ROOT));
        }
        if (own instanceof Number && value instanceof Number) {
            // Comparing as long lets an Integer query value match a Long field. For example, 5 and
            // 5L are equal here, although Integer.equals(5L) is false.
            return ((Number) own).longValue() == ((Number) value).longValue();
        }
        // Booleans and strings use equals, and a null field matches only a null query value.
        return own == null ? value == null : own.equals(value);
    }
}

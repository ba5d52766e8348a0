package ru.pelraro.mailbox.content.cache;

import java.util.Collection;

/**
 * Conditions on fields F: every "and" holds, no "and not" holds, and when there are "or"
 * conditions, one "or" holds or one "or not" fails.
 */
public interface Query<F> {

    Collection<Param<F>> getAndParams();

    Collection<Param<F>> getOrParams();

    Collection<Param<F>> getOrNotParams();

    Collection<Param<F>> getAndNotParams();

    /** The most items to return; 0 for all. */
    int getLimit();

    final class Param<F> {
        private final F mField;
        private final Object mValue;

        public Param(F field, Object value) {
            mField = field;
            mValue = value;
        }

        public F getField() {
            return mField;
        }

        public Object getValue() {
            return mValue;
        }
    }
}

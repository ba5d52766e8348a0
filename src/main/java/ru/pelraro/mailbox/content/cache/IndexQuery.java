/*
 * Holds an immutable query over cached items, made of four parameter lists and a limit, built
 * through the nested Builder. It tests items against these lists in matches. Each parameter pairs
 * an IndexField with a value and is checked through that field's matches. The and and andNot lists
 * act as required and forbidden conditions. The or and orNot lists, when not both empty, need at
 * least one hit.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A query over the cached mail headers.
 */
public class IndexQuery implements Query<IndexField<?, ?>> {

    private final List<Param<IndexField<?, ?>>> mAnd;
    private final List<Param<IndexField<?, ?>>> mOr;
    private final List<Param<IndexField<?, ?>>> mOrNot;
    private final List<Param<IndexField<?, ?>>> mAndNot;
    private final int mLimit;

    private IndexQuery(Builder builder) {
        // The builder's lists are copied, so adding to the builder after build does not change
        // this query.
        mAnd = Collections.unmodifiableList(new ArrayList<>(builder.mAnd));
        mOr = Collections.unmodifiableList(new ArrayList<>(builder.mOr));
        mOrNot = Collections.unmodifiableList(new ArrayList<>(builder.mOrNot));
        mAndNot = Collections.unmodifiableList(new ArrayList<>(builder.mAndNot));
        mLimit = builder.mLimit;
    }

    @Override
    public Collection<Param<IndexField<?, ?>>> getAndParams() {
        return mAnd;
    }

    @Override
    public Collection<Param<IndexField<?, ?>>> getOrParams() {
        return mOr;
    }

    @Override
    public Collection<Param<IndexField<?, ?>>> getOrNotParams() {
        return mOrNot;
    }

    @Override
    public Collection<Param<IndexField<?, ?>>> getAndNotParams() {
        return mAndNot;
    }

    @Override
    public int getLimit() {
        return mLimit;
    }

    /**
     * The checks run in order: every and parameter must hold, and no andNot parameter may hold.
     * Then, unless both or lists are empty, at least one or parameter must hold or one orNot
     * parameter must fail. The limit plays no part here. For example, and(ACCOUNT, "a"),
     * or(UNREAD, true), or(FLAGGED, true) accepts a read, flagged message of account "a" and
     * rejects a read, unflagged one.
     */
    public boolean matches(Object item) {
        for (Param<IndexField<?, ?>> param : mAnd) {
            if (!test(param, item)) {
                return false;
            }
        }
        for (Param<IndexField<?, ?>> param : mAndNot) {
            if (test(param, item)) {
                return false;
            }
        }
        if (mOr.isEmpty() && mOrNot.isEmpty()) {
            return true;
        }
        for (Param<IndexField<?, ?>> param : mOr) {
            if (test(param, item)) {
                return true;
            }
        }
        for (Param<IndexField<?, ?>> param : mOrNot) {
            if (!test(param, item)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean test(Param<IndexField<?, ?>> param, Object item) {
        // The unchecked cast passes the item to the field unchanged, so the item must be of the
        // type the field reads, such as MailMessage for CacheIndexField.
        return ((IndexField<Object, ?>) param.getField()).matches(item, param.getValue());
    }

    public static class Builder {
        private final List<Param<IndexField<?, ?>>> mAnd = new ArrayList<>();
        private final List<Param<IndexField<?, ?>>> mOr = new ArrayList<>();
        private final List<Param<IndexField<?, ?>>> mOrNot = new ArrayList<>();
        private final List<Param<IndexField<?, ?>>> mAndNot = new ArrayList<>();
        private int mLimit;

        public Builder and(IndexField<?, ?> field, Object value) {
            mAnd.add(new Param<IndexField<?, ?>>(field, value));
            return this;
        }

        public Builder andNot(IndexField<?, ?> field, Object value) {
            mAndNot.add(new Param<IndexField<?, ?>>(field, value));
            return this;
        }

        public Builder or(IndexField<?, ?> field, Object value) {
            mOr.add(new Param<IndexField<?, ?>>(field, value));
            return this;
        }

        public Builder orNot(IndexField<?, ?> field, Object value) {
            mOrNot.add(new Param<IndexField<?, ?>>(field, value));
            return this;
        }

        /**
         * If this is never called, the limit stays 0.
         */
        public Builder limit(int limit) {
            mLimit = limit;
            return this;
        }

        public IndexQuery build() {
            return new IndexQuery(this);
        }
    }
}

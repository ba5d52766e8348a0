package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.util.List;

/**
 * Merges a chunk of server items of one account into the database, in one transaction. R is the
 * type of the answer.
 */
public abstract class MergeChunkToDb<PP extends MergeChunkToDb.Params<?>, R, ID> extends WriteDbCommand<PP, R, ID> {

    protected MergeChunkToDb(Context context, Class<R> resultType, PP params) {
        super(context, resultType, params);
    }

    public static class Params<E> {
        private final List<E> mItems;
        private final String mAccount;

        public Params(List<E> items, String account) {
            mItems = items;
            mAccount = account;
        }

        public List<E> getItems() {
            return mItems;
        }

        public String getAccount() {
            return mAccount;
        }
    }
}

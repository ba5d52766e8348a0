package ru.pelraro.mailbox.content;

import java.util.Collections;
import java.util.List;

/**
 * The answers of the database commands.
 */
public final class AsyncDbHandler {

    private AsyncDbHandler() {
    }

    /**
     * What a database command found or changed: an item, a list, a count of rows, or a failure.
     * ID is the id type of the table.
     */
    public static class CommonResponse<T, ID> {
        private final T mObj;
        private final List<T> mList;
        private final int mCount;
        private final Exception mError;

        private CommonResponse(T obj, List<T> list, int count, Exception error) {
            mObj = obj;
            mList = list;
            mCount = count;
            mError = error;
        }

        /** One item (or none, when null). */
        public CommonResponse(T obj) {
            this(obj, obj == null ? Collections.<T>emptyList() : Collections.singletonList(obj), obj == null ? 0 : 1, null);
        }

        public static <T, ID> CommonResponse<T, ID> list(List<T> list) {
            return new CommonResponse<>(list.isEmpty() ? null : list.get(0), list, list.size(), null);
        }

        /** Rows changed or counted, with no items. */
        public static <T, ID> CommonResponse<T, ID> count(int count) {
            return new CommonResponse<>(null, Collections.<T>emptyList(), count, null);
        }

        public static <T, ID> CommonResponse<T, ID> failed(Exception error) {
            return new CommonResponse<>(null, Collections.<T>emptyList(), 0, error);
        }

        /** The payload: the item, or the first of the list. */
        public T getObj() {
            return mObj;
        }

        public T getItem() {
            return mObj;
        }

        public List<T> getList() {
            return mList;
        }

        public int getCount() {
            return mCount;
        }

        public boolean isFailed() {
            return mError != null;
        }

        public Exception getError() {
            return mError;
        }

        @Override
        public String toString() {
            return isFailed() ? "CommonResponse{failed: " + mError + "}" : "CommonResponse{count=" + mCount + "}";
        }
    }
}

/*
 * Builds the RequestError values that request commands report, with one static factory per kind;
 * each factory fixes the type and decides whether a code and a description are set. Instances are
 * immutable.
 */
package ru.pelraro.mailbox.content;

/**
 * The request errors the commands report.
 */
public class RequestErrorImpl implements RequestError {

    private final Type mType;
    private final int mCode;
    private final String mDescription;

    private RequestErrorImpl(Type type, int code, String description) {
        mType = type;
        mCode = code;
        mDescription = description;
    }

    public static RequestError errorRetryLimitExceeded() {
        return new RequestErrorImpl(Type.RETRY_LIMIT_EXCEEDED, 0, null);
    }

    /**
     * The number of attempts goes into the code field, as RequestError.getCode documents for
     * ATTEMPTS_EXCEEDED.
     */
    public static RequestError errorAttemptsExceeded(int attempts) {
        return new RequestErrorImpl(Type.ATTEMPTS_EXCEEDED, attempts, null);
    }

    /**
     * Gives the same SERVER type as the two-argument form, but with no description.
     */
    public static RequestError error(int reason) {
        return new RequestErrorImpl(Type.SERVER, reason, null);
    }

    public static RequestError error(int code, String description) {
        return new RequestErrorImpl(Type.SERVER, code, description);
    }

    public static RequestError error() {
        return new RequestErrorImpl(Type.UNKNOWN, 0, null);
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public int getCode() {
        return mCode;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        // A zero code and a null description are left out: a SERVER error with code 3 and no
        // description prints "SERVER 3", and an unknown error prints just "UNKNOWN".
        return mType + (mCode != 0 ? " " + mCode : "") + (mDescription != null ? " " + mDescription : "");
    }
}

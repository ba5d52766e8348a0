/*
 * Row of the attach_money table for one money transfer of a message. It refers to the message
 * content by a plain int id, not a foreign field, and each transfer's server id is unique in the
 * table. Only the account and the state change after construction, through their setters.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A money transfer attached to a message.
 */
@DatabaseTable(tableName = AttachMoney.TABLE_NAME)
public class AttachMoney {

    public static final String TABLE_NAME = "attach_money";
    /**
     * A null account gives the key of the whole table, with no account segment.
     */
    public static final Uri CONTENT_URI = MailContentProvider.getContentUri(TABLE_NAME, null);
    public static final String COL_NAME_ID = "mId";
    public static final String COL_NAME_CONTENT = "mMessageContentId";
    public static final String COL_NAME_STATE = "mState";

    public enum State {
        ACTIVE, TO_CANCEL, CANCELLED, COMPLETED
    }

    @DatabaseField(generatedId = true)
    private long _id;
    /**
     * The database refuses a second row with the same id.
     */
    @DatabaseField(unique = true)
    private String mId;
    @DatabaseField
    private String mAccount;
    @DatabaseField(index = true)
    private int mMessageContentId;
    @DatabaseField
    private long mAmount;
    @DatabaseField
    private String mCurrency;
    /**
     * Neither constructor changes this initial value, so every new transfer starts ACTIVE. The
     * constructor with values leaves the account null until setAccount is called.
     */
    @DatabaseField
    private State mState = State.ACTIVE;

    public AttachMoney() {
    }

    public AttachMoney(String id, int messageContentId, long amount, String currency) {
        mId = id;
        mMessageContentId = messageContentId;
        mAmount = amount;
        mCurrency = currency;
    }

    public String getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public int getMessageContentId() {
        return mMessageContentId;
    }

    /** In the currency's smallest unit. */
    public long getAmount() {
        return mAmount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }
}

/*
 * Holds one queued outgoing message as an ORMLite row of send_message_params: account, sender,
 * recipients, subject, body, the source message, creation time and whether the user was told. The
 * constructor sets the core fields and stamps the creation time. Cc, bcc, source id and the
 * notified flag are set afterwards through setters. A change made through a setter reaches the
 * table only when the row is saved again.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A message queued for sending, kept until the server has accepted it.
 */
@DatabaseTable(tableName = SendMessagePersistParamsImpl.TABLE_NAME)
public class SendMessagePersistParamsImpl implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "send_message_params";
    public static final String COL_NAME_ACCOUNT = "mAccount";
    public static final String COL_NAME_CREATED = "mCreated";

    /**
     * Stays zero until ORMLite inserts the row and fills in the generated id.
     */
    @DatabaseField(generatedId = true)
    private long mId;
    /**
     * The index lets filtering on the account column, for example through COL_NAME_ACCOUNT, avoid
     * scanning every row.
     */
    @DatabaseField(index = true)
    private String mAccount;
    @DatabaseField
    private String mFrom;
    @DatabaseField
    private String mTo;
    @DatabaseField
    private String mCc;
    @DatabaseField
    private String mBcc;
    @DatabaseField
    private String mSubject;
    @DatabaseField
    private String mBody;
    /** The message this one replies to or forwards, or null. */
    @DatabaseField
    private String mSourceMessageId;
    @DatabaseField
    private long mCreated;
    /** The user was told that sending takes long. */
    @DatabaseField
    private boolean mNotified;

    /**
     * ORMLite builds rows read from the table through the no-argument constructor, so mCreated
     * keeps its stored value instead of getting a new stamp.
     */
    public SendMessagePersistParamsImpl() {
    }

    public SendMessagePersistParamsImpl(String account, String from, String to, String subject, String body) {
        mAccount = account;
        mFrom = from;
        mTo = to;
        mSubject = subject;
        mBody = body;
        // The creation time comes from the wall clock when the object is built, not when it is
        // saved.
        mCreated = System.currentTimeMillis();
    }

    public long getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public String getSourceMessageId() {
        return mSourceMessageId;
    }

    public void setSourceMessageId(String sourceMessageId) {
        mSourceMessageId = sourceMessageId;
    }

    public long getCreated() {
        return mCreated;
    }

    public boolean isNotified() {
        return mNotified;
    }

    public void setNotified(boolean notified) {
        mNotified = notified;
    }
}

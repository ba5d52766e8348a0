package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The body of a message with its attachments, as the reading screen shows it.
 */
@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
public class MailMessageContent {

    public static final String TABLE_NAME = "mail_message_content";
    public static final String COL_NAME_ID = "mId";
    public static final String COL_NAME_ACCOUNT = "mAccount";

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(uniqueCombo = true, index = true)
    private String mId;
    @DatabaseField(uniqueCombo = true)
    private String mAccount;
    @DatabaseField
    private long mFolder;
    @DatabaseField
    private String mFrom;
    @DatabaseField
    private String mTo;
    @DatabaseField
    private String mCc;
    @DatabaseField
    private String mSubject;
    @DatabaseField
    private long mDate;
    @DatabaseField
    private String mBodyHtml;
    @DatabaseField
    private String mBodyPlain;
    /** The body as the screen shows it; null until formatted. */
    @DatabaseField
    private String mFormattedBodyHtml;
    @DatabaseField
    private String mAttachLinkGroupId;
    @ForeignCollectionField(eager = true)
    private Collection<Attach> mAttaches = new ArrayList<>();

    public MailMessageContent() {
    }

    public MailMessageContent(String id, String account) {
        mId = id;
        mAccount = account;
    }

    /** The row id; attachments of money transfers refer to it. */
    public int getGeneratedId() {
        return _id;
    }

    public String getId() {
        return mId;
    }

    public String getAccount() {
        return mAccount;
    }

    public long getFolderId() {
        return mFolder;
    }

    public void setFolderId(long folderId) {
        mFolder = folderId;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public String getBodyHtml() {
        return mBodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        mBodyHtml = bodyHtml;
    }

    public String getBodyPlain() {
        return mBodyPlain;
    }

    public void setBodyPlain(String bodyPlain) {
        mBodyPlain = bodyPlain;
    }

    public String getFormattedBodyHtml() {
        return mFormattedBodyHtml;
    }

    public void setFormattedBodyHtml(String formattedBodyHtml) {
        mFormattedBodyHtml = formattedBodyHtml;
    }

    public String getAttachLinkGroupId() {
        return mAttachLinkGroupId;
    }

    public void setAttachLinkGroupId(String attachLinkGroupId) {
        mAttachLinkGroupId = attachLinkGroupId;
    }

    public Collection<Attach> getAttaches() {
        return mAttaches;
    }

    public void addAttach(Attach attach) {
        attach.setMessageContent(this);
        mAttaches.add(attach);
    }
}

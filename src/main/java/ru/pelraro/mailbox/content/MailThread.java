package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A conversation. It appears once in every folder that holds one of its messages, through a
 * {@link MailThreadRepresentation} per folder.
 */
@DatabaseTable(tableName = MailThread.TABLE_NAME)
public class MailThread implements MailListItem<String> {

    public static final String TABLE_NAME = "mail_thread";
    public static final String COL_NAME_ID = "mId";
    public static final String COL_NAME_ACCOUNT = "mAccount";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(uniqueCombo = true, index = true)
    private String mId;
    @DatabaseField(uniqueCombo = true)
    private String mAccount;
    @ForeignCollectionField(eager = true)
    private Collection<MailThreadRepresentation> mRepresentations = new ArrayList<>();

    public MailThread() {
    }

    public MailThread(String id, String account) {
        mId = id;
        mAccount = account;
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /** The row id in the database; 0 until the thread is stored. */
    public long getGeneratedId() {
        return _id;
    }

    public String getAccountName() {
        return mAccount;
    }

    public void setAccountName(String account) {
        mAccount = account;
    }

    public Collection<MailThreadRepresentation> getRepresentations() {
        return mRepresentations;
    }

    public void addRepresentation(MailThreadRepresentation representation) {
        representation.setMailThread(this);
        mRepresentations.add(representation);
    }

    public MailThreadRepresentation getRepresentationByFolder(MailBoxFolder folder) {
        return getRepresentationByFolder(folder.getId());
    }

    public MailThreadRepresentation getRepresentationByFolder(long folderId) {
        for (MailThreadRepresentation representation : mRepresentations) {
            if (representation.getFolderId() == folderId) {
                return representation;
            }
        }
        return null;
    }

    /**
     * The last message of the thread in the folder; when the thread is not in that folder, its
     * last message in any folder (ids grow with time).
     */
    public String getLastMessageId(long folderId) {
        MailThreadRepresentation representation = getRepresentationByFolder(folderId);
        if (representation != null) {
            return representation.getLastMessageId();
        }
        String last = null;
        for (MailThreadRepresentation item : mRepresentations) {
            String id = item.getLastMessageId();
            if (id != null && (last == null || id.compareTo(last) > 0)) {
                last = id;
            }
        }
        return last;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailThread && MailMessage.eq(mId, ((MailThread) o).mId)
                && MailMessage.eq(mAccount, ((MailThread) o).mAccount);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }
}

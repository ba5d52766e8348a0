/*
 * Holds one profile, a changeable current folder id and a FolderLogin per folder id. Every
 * instance hands out a single transport stored in a static field. Feature checks read the
 * profile's list of feature names.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.server.Transport;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * A mailbox context for one account and a current folder. The transport is the one the app set
 * at start for every account.
 */
public class BaseMailboxContext implements MailboxContext {

    /**
     * Static and volatile: set through setTransport and read by every context, on any thread.
     */
    private static volatile Transport sTransport;
    private final MailboxProfile mProfile;
    /**
     * Keyed by the id each FolderLogin reports, so a later login for the same folder replaces the
     * earlier one.
     */
    private final Map<Long, FolderLogin> mFolderLogins = new ConcurrentHashMap<>();
    /**
     * Stays 0 until setFolder is called.
     */
    private volatile long mFolderId;

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
    }

    public static void setTransport(Transport transport) {
        sTransport = transport;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public FolderLogin getFolderLogin(long folderId) {
        return mFolderLogins.get(folderId);
    }

    public void setFolderLogin(FolderLogin folderLogin) {
        mFolderLogins.put(folderLogin.getFolderId(), folderLogin);
    }

    @Override
    public Transport getTransport() {
        Transport transport = sTransport;
        if (transport == null) {
            // Calling this before setTransport fails here instead of returning null.
            throw new IllegalStateException("No mail transport set");
        }
        return transport;
    }

    /**
     * A feature is supported when the account's server listed it.
     */
    @SafeVarargs
    @Override
    public final <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        // The params play no part in the answer; a context without a profile supports no feature.
        return mProfile != null && mProfile.hasFeature(feature.getName());
    }
}

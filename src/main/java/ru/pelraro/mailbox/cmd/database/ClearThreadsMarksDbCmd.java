/*
 * Loads each given representation by row id, and only if the mask matches its changes, clears the
 * mask's bits and saves it. The ids of the threads owning the cleared representations are gathered
 * and cached once after the loop.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Clears the mask's kinds of local change on the given thread representations (by row id) once
 * the server has them. Answers the number of representations cleared.
 */
public class ClearThreadsMarksDbCmd extends WriteDbCommand<ClearThreadsMarksDbCmd.Params, MailThreadRepresentation, Long> {

    public ClearThreadsMarksDbCmd(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    protected CommonResponse<MailThreadRepresentation, Long> write() throws SQLException {
        Dao<MailThreadRepresentation, Long> dao = getDao(MailThreadRepresentation.class);
        Set<Long> threads = new HashSet<>();
        int cleared = 0;
        for (Long id : getParams().mIds) {
            MailThreadRepresentation representation = dao.queryForId(id);
            // Ids with no row are skipped silently and do not count.
            if (representation != null && getParams().mMask.matches(representation.getChanges())) {
                // Only the mask's bits are removed: with changes 0b0110 and mask 0b0010 the stored
                // value becomes 0b0100.
                representation.setChanges(representation.getChanges() & ~getParams().mMask.getMask());
                dao.update(representation);
                cleared++;
                // The set keeps each thread once, even when several of its representations were
                // cleared.
                threads.add(representation.getMailThread().getGeneratedId());
            }
        }
        // Runs even when nothing was cleared, with an empty set.
        cacheThreads(threads);
        return CommonResponse.count(cleared);
    }

    public static class Params {
        private final Collection<Long> mIds;
        private final ChangesBitmask mMask;

        public Params(Collection<Long> representationIds, ChangesBitmask mask) {
            mIds = representationIds;
            mMask = mask;
        }
    }
}

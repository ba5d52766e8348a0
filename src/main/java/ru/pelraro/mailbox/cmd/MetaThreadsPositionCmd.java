/*
 * Computes where meta threads go in an already loaded list of mail items and reports this together
 * with the folder size. The constructor requests the meta threads from the meta thread manager. It
 * also queues a database count, over thread representations when threads are enabled and over
 * messages otherwise. When the count arrives, buildPosition merges the meta threads into the items
 * by message id. The result is OK with a MetaThreadsPosition, or ERROR with the database error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.database.GetMessagesSizeInFolderDbCmd;
import ru.pelraro.mailbox.cmd.database.GetRepresentationsSizeInFolderDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadsPosition;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class MetaThreadsPositionCmd extends CommandGroup {

    private final CommandTask<List<MetaThread>> metaThreadsFuture;
    private final List<MailItem<?>> items;

    public MetaThreadsPositionCmd(@NonNull Context context, String folderId, long timestamp, List<MailItem<?>> items) {
        metaThreadsFuture = CommonDataManager.from(context).getMetaThreadManager().getMetaThreads();
        this.items = items;
        if (ThreadPreferenceActivity.isThreadsEnabled(context)) {
            addCommand(new GetRepresentationsSizeInFolderDbCmd(
                    context, new GetRepresentationsSizeInFolderDbCmd.Params(folderId, timestamp)));
        } else {
            addCommand(new GetMessagesSizeInFolderDbCmd(
                    context, new GetMessagesSizeInFolderDbCmd.Params(folderId, timestamp)));
        }
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(AsyncCommand<?, R> command, CommandContext context) {
        R result = super.onExecuteCommand(command, context);
        if ((command instanceof GetMessagesSizeInFolderDbCmd || command instanceof GetRepresentationsSizeInFolderDbCmd)
                && result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if (!response.isFailed()) {
                MetaThreadsPosition position = buildPosition(response.getCount());
                setResult(new CommandStatus.OK<>(position));
            } else {
                setResult(new CommandStatus.ERROR<>(response.getError()));
            }
        }
        return result;
    }

    @Override
    protected void onDone() {
        super.onDone();
    }

    /**
     * Walks the items and meta threads together without resetting index, so both lists must follow
     * the same order by message id. Each position adds the number of threads already placed,
     * because every earlier thread shifts the later items by one. Example with single-digit string
     * ids, items 9, 7, 4 and thread last ids 8, 5, 1: thread 8 goes to 1, thread 5 to 2+1=3, and
     * thread 1 finds no item, so it is appended at 3+2=5, giving 9, 8, 7, 5, 4, 1.
     */
    private MetaThreadsPosition buildPosition(int folderSize) {
        List<MetaThread> metaThreads = getMetaThreads();
        List<Integer> positions = new ArrayList<>(metaThreads.size());
        int index = 0;
        // Each meta thread goes before the first item that is not newer than its last message
        for (MetaThread mt : metaThreads) {
            while (index < items.size()) {
                MailItem<?> mailItem = items.get(index);
                if (mailItem.getMailMessageId().compareTo(mt.getLastMessageId()) <= 0) {
                    positions.add(index + positions.size());
                    break;
                }
                index++;
            }
        }
        // Meta threads without such an item are appended at the end
        int threadsWithoutPosition = metaThreads.size() - positions.size();
        int start = items.size() + positions.size();
        for (int i = 0; i < threadsWithoutPosition; i++) {
            positions.add(start + i);
        }
        return new MetaThreadsPosition(metaThreads, positions, folderSize);
    }

    /**
     * A failed load still gives an OK result, just with no meta thread positions.
     */
    private List<MetaThread> getMetaThreads() {
        List<MetaThread> metaThreads;
        try {
            metaThreads = metaThreadsFuture.get();
        } catch (Exception e) {
            // Fall back to no meta threads when loading fails
            metaThreads = Collections.emptyList();
        }
        return metaThreads;
    }
}

/*
 * Drops every table the transfer does not list, except SQLite's own tables and Android's metadata
 * table, and then vacuums. The work runs on the single database executor, so it is serialized with
 * the other database commands.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Rebuilds the database file without its free pages, after the tables the transfer does not carry
 * over have been dropped. Runs on the database executor, after the commands queued there. The
 * count is the number of tables dropped.
 */
@LogConfig(logTag = "ShrinkDatabaseCommand")
public class ShrinkDatabaseCommand extends AsyncCommand<TransferImpl, AsyncDbHandler.CommonResponse<Object, Object>> {

    private static final Log LOG = Log.getLog(ShrinkDatabaseCommand.class);
    private final SqliteHelper mHelper;

    public ShrinkDatabaseCommand(Context context, SqliteHelper helper, TransferImpl transfer) {
        super(transfer);
        mHelper = helper;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<Object, Object> onExecute(CommandContext context) {
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            Set<String> kept = getParams().getTableNames(mHelper.getConnectionSource().getDatabaseType());
            List<String> dropped = new ArrayList<>();
            // Names are collected first and dropped only after the cursor closes, so the schema
            // does not change while sqlite_master is being read.
            try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
                while (tables.moveToNext()) {
                    String table = tables.getString(0);
                    // sqlite_ tables belong to SQLite itself, and android_metadata holds the
                    // locale that Android's helper keeps, so neither is dropped.
                    if (!kept.contains(table) && !table.startsWith("sqlite_") && !"android_metadata".equals(table)) {
                        dropped.add(table);
                    }
                }
            }
            for (String table : dropped) {
                // Embedded double quotes are doubled so any table name forms a valid quoted
                // identifier.
                db.execSQL("DROP TABLE \"" + table.replace("\"", "\"\"") + "\"");
            }
            // VACUUM rebuilds the file; SQLite refuses to run it inside an open transaction.
            db.execSQL("VACUUM");
            return AsyncDbHandler.CommonResponse.count(dropped.size());
        } catch (RuntimeException e) {
            LOG.e("Shrink failed", e);
            return AsyncDbHandler.CommonResponse.failed(e);
        }
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
    }
}

package ru.pelraro.mailbox.cmd.database;

/**
 * What a merge of server items into the database tells its loader.
 */
public interface MergeResult {

    /** True when the merge inserted, changed or removed a row. */
    boolean isMerged();
}

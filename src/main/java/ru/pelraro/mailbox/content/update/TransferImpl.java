package ru.pelraro.mailbox.content.update;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tables carried over when the database is rebuilt: those of the given entities.
 */
public class TransferImpl {

    private final List<Class<?>> mEntities;

    public TransferImpl(List<Class<?>> entities) {
        mEntities = entities;
    }

    public Set<String> getTableNames(DatabaseType databaseType) {
        Set<String> tables = new HashSet<>();
        for (Class<?> entity : mEntities) {
            tables.add(DatabaseTableConfig.extractTableName(databaseType, entity));
        }
        return tables;
    }
}

package ru.pelraro.mailbox.cmd.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a local change replaced: the rows as they were before it, to write back on undo.
 */
public class UndoData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<Object> mRows;

    public UndoData(Collection<?> rows) {
        mRows = new ArrayList<Object>(rows);
    }

    public List<Object> getRows() {
        return mRows;
    }
}

package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Where the meta threads go in a folder list: positions.get(i) is the row of metaThreads.get(i)
 * in a list of folderSize rows.
 */
public class MetaThreadsPosition {
    private final List<MetaThread> mMetaThreads;
    private final List<Integer> mPositions;
    private final int mFolderSize;

    public MetaThreadsPosition(List<MetaThread> metaThreads, List<Integer> positions, int folderSize) {
        mMetaThreads = metaThreads;
        mPositions = positions;
        mFolderSize = folderSize;
    }

    public List<MetaThread> getMetaThreads() {
        return mMetaThreads;
    }

    public List<Integer> getPositions() {
        return mPositions;
    }

    public int getFolderSize() {
        return mFolderSize;
    }
}

package ru.pelraro.fragments.adapter;

/**
 * Where banner rows go among the mail rows: before the 4th row, then before every 10th after it.
 */
public class BannerStrategy {
    private static final int FIRST = 3;
    private static final int STEP = 10;

    /** True when a banner goes before the mail row with this index (counted after the offsets). */
    public boolean isBannerAt(int index) {
        return index >= FIRST && (index - FIRST) % STEP == 0;
    }
}

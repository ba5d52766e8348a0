package ru.pelraro.mailbox.content;

/**
 * What happened to an ad, for the statistics sent to the ad server.
 */
public final class AdsStatistic {

    private AdsStatistic() {
    }

    public enum ActionType {
        SHOW, CLICK, CLOSE
    }
}

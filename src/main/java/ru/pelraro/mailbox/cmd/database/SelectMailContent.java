package ru.pelraro.mailbox.cmd.database;

/**
 * Reads the stored body of a message.
 */
public class SelectMailContent {

    /** The forms of the body a reader asks for. */
    public enum ContentType {
        HTML, FORMATTED_HTML, PLAIN
    }
}

package ru.pelraro.mailbox.content;

/**
 * What is needed to download one attachment.
 */
public interface AttachInformation {
    String getName();

    String getUrl();

    long getSize();

    String getContentType();
}

package ru.pelraro.mailbox.content;

/**
 * The call handler of an event that hands nothing back to its fragment.
 */
public class EmptyCallHandler {
}

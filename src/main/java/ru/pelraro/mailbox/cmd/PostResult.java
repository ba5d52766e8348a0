package ru.pelraro.mailbox.cmd;

/**
 * The data of a server answer that carries nothing but its status.
 */
public class PostResult {
}

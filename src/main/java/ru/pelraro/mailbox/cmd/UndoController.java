package ru.pelraro.mailbox.cmd;

/**
 * Keeps the operations that can still be undone.
 */
public class UndoController {
}

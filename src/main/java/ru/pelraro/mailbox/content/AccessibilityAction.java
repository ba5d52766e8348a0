package ru.pelraro.mailbox.content;

/**
 * A data action that may be refused.
 */
public interface AccessibilityAction {
    void access(AccessCallBackHolder holder) throws AccessibilityException;
}

package ru.pelraro.mailbox.content;

/**
 * An entity with a server-side id.
 */
public interface Identifier<ID> {
    ID getId();
}

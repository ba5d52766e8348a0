package ru.pelraro.mailbox.arbiter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command field that belongs to its identity in the arbiter's queue: commands differing in
 * such a field are never reused for each other.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArbiterKey {
}

package ru.pelraro.mailapp;

/**
 * The application as the loaders of its built-in configuration see it.
 */
public interface AppContext {
}

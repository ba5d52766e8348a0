package ru.pelraro.appwall;

import java.util.List;

/**
 * Loads the sections of the app wall.
 */
public class AppwallLoader {

    public interface Listener {
        /** The loaded sections, or null when loading failed. */
        void onSectionsLoaded(List<?> sections);
    }
}

package ru.pelraro.fragments.mailbox;

/**
 * A suggestion for the search field: text and what it stands for (a contact, a subject...).
 */
public class SearchSuggestion {
    private final String mText;
    private final String mType;

    public SearchSuggestion(String text, String type) {
        mText = text;
        mType = type;
    }

    public String getText() {
        return mText;
    }

    public String getType() {
        return mType;
    }
}

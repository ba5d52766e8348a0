package ru.pelraro.mailbox.content;

/**
 * A mail address as written in a header, "Name <box@host>" or just "box@host", split into the
 * display name and the address. Without a display name, the name is the address.
 */
public class ParsedAddress {

    private final String mName;
    private final String mEmail;

    public ParsedAddress(String raw) {
        String text = raw == null ? "" : raw.trim();
        int open = text.lastIndexOf('<');
        int close = text.lastIndexOf('>');
        if (open >= 0 && close > open) {
            mEmail = text.substring(open + 1, close).trim();
            String name = text.substring(0, open).trim();
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).trim();
            }
            mName = name.isEmpty() ? mEmail : name;
        } else {
            mEmail = text;
            mName = text;
        }
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }
}

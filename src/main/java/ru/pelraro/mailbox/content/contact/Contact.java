/*
 * Holds a contact's name, email and phone, fixed at construction, and a selected flag that a list
 * can change.
 */
package ru.pelraro.mailbox.content.contact;

/**
 * A person from the address book, selectable in a list.
 */
public class Contact {
    private final String mName;
    private final String mEmail;
    private final String mPhone;
    /**
     * False until setSelected is called; it is the only field that changes after construction.
     */
    private boolean mSelected;

    public Contact(String name, String email, String phone) {
        mName = name;
        mEmail = email;
        mPhone = phone;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}

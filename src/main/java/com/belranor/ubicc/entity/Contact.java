/*
 * Holds one address-book entry fixed at construction; only the id, name and phone number can be
 * read back, and the other four values are stored without getters.
 */
package com.belranor.ubicc.entity;

/**
 * A contact of the user's address book on the portal.
 */
public class Contact {
    private int contactId;
    private String name;
    private String pronunciation;
    private String phoneNumber;
    private String country;
    private String carrier;
    private String email;

    /**
     * Values are stored as given, with no checks, so null stays null.
     */
    public Contact(int contactId, String name, String pronunciation, String phoneNumber, String country,
                   String carrier, String email) {
        this.contactId = contactId;
        this.name = name;
        this.pronunciation = pronunciation;
        this.phoneNumber = phoneNumber;
        this.country = country;
        this.carrier = carrier;
        this.email = email;
    }

    public int getContactId() {
        return contactId;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}

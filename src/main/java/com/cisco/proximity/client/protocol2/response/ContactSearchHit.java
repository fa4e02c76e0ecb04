/*
 * Holds one contact search hit: a name, the addresses it can be called on, the kind of hit and a
 * date.
 */
package com.cisco.proximity.client.protocol2.response;

import java.util.Date;
import java.util.List;

/**
 * Holds information about a single hit from a contact search
 *
 */
public class ContactSearchHit {
    private final String name;
    private final List<String> callAddresses;
    private ContactType type;
    private final Date date;

    /**
     * The list and date references are stored as given, so later changes the caller makes to them
     * show through the getters.
     */
    public ContactSearchHit(String name, List<String> callAddresses, ContactType type, Date date) {
        this.name = name;
        this.callAddresses = callAddresses;
        this.type = type;
        this.date = date;
    }

    public List<String> getCallAddresses() {
        return callAddresses;
    }

    public String getName() {
        return name;
    }
    public ContactType getType() {
        return type;
    }
    public Date getDate() {
        return date;
    }
}

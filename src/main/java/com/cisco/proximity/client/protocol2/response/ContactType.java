package com.cisco.proximity.client.protocol2.response;

/**
 * Enumerates the types of hits which a contact search can return
 *
 * The types are defined as follows:
 *      searchHit       - a contact from the directory search
 *      recentsPlaced   - a recent call that have been placed by this client (The value means: a call recent)
 *      recentsMissed   - a call that has been missed by this client (The value means: a missed call recent)
 *      recentsReceived - a recent received call from another device that was communicating with this client (The value means: a recent received call recent)
 *
 */
public enum ContactType {
        /**
         * Constant names are lower camel case, so name() and valueOf() use exactly these
         * spellings. Renaming one changes that text.
         */
        searchHit,
        recentsPlaced,
        recentsMissed,
        recentsReceived;
}

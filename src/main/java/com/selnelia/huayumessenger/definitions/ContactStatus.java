package com.selnelia.huayumessenger.definitions;

/**
 *
 * Statuses a contact can have
 */
public enum ContactStatus {
    /**
     * Only these two states exist for a contact.
     */
    BLOCKED,
    NOT_BLOCKED;

}

/*
 * Carries what one inbox row shows: an icon plus fields copied from a stored message. Every field
 * except icon is public and writable directly, and the getters only read them back. The full
 * constructor copies its arguments unchanged with no checks.
 */
package com.selnelia.huayumessenger.domain;

import android.graphics.drawable.Drawable;

/**
 * Inbox Item
 */
public class InboxItem {
    /**
     * Because this is final, both constructors must assign it, and it cannot be replaced later.
     */
    final public Drawable icon;
    public int puzzleId;
    public int id;
    public int secondsAllowed;
    public String messageText;
    public String fromUser;
    public MessageStatus messageStatus;
    /**
     * This is boxed and has no default, so it is null after the icon-only constructor, and
     * unboxing it would throw.
     */
    public Boolean tryMeGame;
    public String imageQuickbloxId;
    public String imageUrl;

    public InboxItem(Drawable icon, int puzzleId, int id, int secondsAllowed,
                     String messageText, String fromUser, MessageStatus messageStatus,
                     Boolean tryMeGame, String imageQuickbloxId, String imageUrl) {
        this.icon = icon;
        this.puzzleId = puzzleId;
        this.id = id;
        this.secondsAllowed = secondsAllowed;
        this.messageText = messageText;
        this.fromUser = fromUser;
        this.messageStatus = messageStatus;
        this.tryMeGame = tryMeGame;
        this.imageQuickbloxId = imageQuickbloxId;
        this.imageUrl = imageUrl;

    }

    /**
     * Sets only the icon, so the ints stay 0 and every other reference, tryMeGame included, stays
     * null.
     */
    public InboxItem(Drawable icon) {
        this.icon = icon;
    }

    public int getPuzzleId() {
        return puzzleId;
    }

    public int getId() {
        return id;
    }

    public int getSecondsAllowed() {
        return secondsAllowed;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getFromUser() {
        return fromUser;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public Boolean getTryMeGame() { return tryMeGame; }

    public String getImageQuickbloxId() {
        return imageQuickbloxId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}

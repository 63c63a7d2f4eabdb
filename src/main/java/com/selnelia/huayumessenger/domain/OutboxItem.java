/*
 * Carries what one outbox row shows: one drawable used for both the sent image and its icon, plus
 * message fields. Every field is public and also has a getter and setter, so callers may use
 * either. Only the drawable is final and has no setter. Compared with InboxItem, there is no
 * remote image id or tryMeGame flag.
 */
package com.selnelia.huayumessenger.domain;

import android.graphics.drawable.Drawable;

/**
 * OutBox Item
 */
public class OutboxItem {
    /**
     * This is fixed at construction, so a different image needs a new OutboxItem.
     */
    final public Drawable sentImageAndIcon;
    public int puzzleId;
    public int id;
    public int secondsAllowed;
    public String messageText;
    public String fromUser;
    public MessageStatus messageStatus;
    public String imageUrl;

    /**
     * Copies each argument unchanged with no checks, so a null drawable, text or status is stored
     * as it is.
     */
    public OutboxItem(Drawable sentImageAndIcon, int puzzleId, int id,
                      int secondsAllowed, String messageText,
                      String fromUser, MessageStatus messageStatus,
                      String imageUrl) {
        this.sentImageAndIcon = sentImageAndIcon;
        this.puzzleId = puzzleId;
        this.id = id;
        this.secondsAllowed = secondsAllowed;
        this.messageText = messageText;
        this.fromUser = fromUser;
        this.messageStatus = messageStatus;
        this.imageUrl = imageUrl;
    }

    public Drawable getSentImageAndIcon() {
        return sentImageAndIcon;
    }

    /**
     * Sets only the drawable. The ints stay 0 and the other references stay null until their
     * setters run.
     */
    public OutboxItem(Drawable sentImageAndIcon) {
        this.sentImageAndIcon = sentImageAndIcon;
    }

    public int getPuzzleId() {
        return puzzleId;
    }

    public void setPuzzleId(int puzzleId) {
        this.puzzleId = puzzleId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSecondsAllowed() {
        return secondsAllowed;
    }

    public void setSecondsAllowed(int secondsAllowed) {
        this.secondsAllowed = secondsAllowed;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

/*
 * Describes one message as a plain mutable record: sender and recipient, image location and remote
 * blob id, status, text, time limit, puzzle, timestamps, flags and a local id. It has no behaviour
 * beyond getters and setters, so nothing here checks that values are consistent. The delete dialog
 * loads one of these by id and reads fromUser, toUser and imageQuickBloxId from it to build its
 * remote query, so those fields must be filled for that query to match.
 */
package com.selnelia.huayumessenger.domain;

/**
 * Huayu Messages
 */
public class HuayuMessageMetaData {

    private String fromUser;
    private String toUser;
    private String imageUrl;
    /**
     * This is null until it is set when the no-argument constructor is used.
     */
    private MessageStatus messageStatus;
    private int secondsAllowed;
    private int puzzleId;

    /**
     * Both timestamps are plain strings, so no format or time zone is enforced here.
     */
    private String timeCreated;
    private String timeOfLastStatusUpdate;
    private String messageText;
    private String toPhoneNumber;
    /**
     * The delete dialog matches this against the remote blobUID field.
     */
    private String imageQuickBloxId;
    /**
     * This is boxed, so it stays null when unset, unlike the int ids that default to 0.
     */
    private Integer toUserId;
    /**
     * The three flags start as false rather than null, but a setter can still store null, and
     * unboxing that null in a condition would throw.
     */
    private Boolean messageSend = false ;
    private Boolean messageReceived = false;
    private Boolean tryMeGame = false;

    /**
     * Neither constructor sets this, so it stays 0 until setId is called.
     */
    private int id;

    /**
     * Leaves every field at its default: references null, ints 0 and the three flags false.
     */
    public HuayuMessageMetaData() {

    }

    /**
     * Sets eight fields. The timestamps, id, imageQuickBloxId, toUserId and the three flags keep
     * their defaults, so set them separately when needed.
     */
    public HuayuMessageMetaData(String fromUser, String toUser, String imageUrl,
                                MessageStatus messageStatus, String messageText,
                                String toPhoneNumber, int secondsAllowed,
                                int puzzleId) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.imageUrl = imageUrl;
        this.messageStatus = messageStatus;
        this.messageText = messageText;
        this.toPhoneNumber = toPhoneNumber;
        this.secondsAllowed = secondsAllowed;
        this.puzzleId = puzzleId;
    }

    public String getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(String timeCreated) {
        this.timeCreated = timeCreated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTimeOfLastStatusUpdate() {
        return timeOfLastStatusUpdate;
    }

    public void setTimeOfLastStatusUpdate(String _timeOfLastStatusUpdate) {
        timeOfLastStatusUpdate = _timeOfLastStatusUpdate;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public int getSecondsAllowed() {
        return secondsAllowed;
    }

    public void setSecondsAllowed(int secondsAllowed) {
        this.secondsAllowed = secondsAllowed;
    }

    public int getPuzzleId() {
        return puzzleId;
    }

    public void setPuzzleId(int puzzleId) {
        this.puzzleId = puzzleId;
    }

    public String getToPhoneNumber() {
        return toPhoneNumber;
    }

    public void setToPhoneNumber(String toPhoneNumber) {
        this.toPhoneNumber = toPhoneNumber;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getImageQuickBloxId() {
        return imageQuickBloxId;
    }

    public void setImageQuickBloxId(String imageQuickBloxId) {
        this.imageQuickBloxId = imageQuickBloxId;
    }

    public Integer getToUserId() {
        return toUserId;
    }

    public void setToUserId(Integer toUserId) {
        this.toUserId = toUserId;
    }

    public Boolean getMessageSend() {
        return messageSend;
    }

    public void setMessageSend(Boolean messageSend) {
        this.messageSend = messageSend;
    }

    public Boolean getMessageReceived() {
        return messageReceived;
    }

    public void setMessageReceived(Boolean messageReceived) {
        this.messageReceived = messageReceived;
    }

    public Boolean getTryMeGame() {
        return tryMeGame;
    }

    public void setTryMeGame(Boolean tryMeGame) {
        this.tryMeGame = tryMeGame;
    }
}

/*
 * Message states. The delete dialog queries status by ordinal (ImageUploaded is 2), so reordering
 * changes what matches.
 */
package com.selnelia.huayumessenger.domain;

/**
 *
 * Possibilites for Message Status
 */
public enum MessageStatus {
    ImageSaved,
    InvalidRecipient,
    ImageUploaded,
    MetadataUploaded,
    PushMessageSent,
    SolveFailed,
    SolveSucceeded,
    SolveFailedMetadataSent,
    SolveSucceededMetadataSent
}

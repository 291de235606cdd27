/*
 * Lists eight UI configuration constants with no fields or behavior.
 */
package co.prisator.common.ui;

public enum UIConfiguration {
    VIEW_CONVERSATION,
    RECORD_AND_SEND,
    SELECT_CONVERSATION,
    PICK_RECIPIENTS,
    PLAYBACK,
    PLAYBACK_GIF,
    RECORDING,
    PICK_FILTER
};

package com.elvotro.protol.android;

/**
 * Stand-in for the I21B reader SDK (not available here): protocol of a card-wait command.
 */
public enum ProtocolType {
    PROTOCOL_36
}

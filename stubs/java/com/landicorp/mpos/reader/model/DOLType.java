package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): the tag lists BasicReader.configDOL sets (chip data of the first and second generation).
 */
public enum DOLType {
    ONLINE_DOL, RESPONSE_DOL
}

package com.landicorp.mpos.reader.model;

/**
 * Stand-in for the Landi reader SDK (not available here): an EMV application (AID) to load; the reader takes it as it comes.
 */
public class MPosAID {
}

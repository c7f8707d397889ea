package com.mf.mpos.lefu;

import stubs.reader.IssuerAnswer;

/**
 * Stand-in for the MF reader SDK (not available here): issuer answer handed back to the chip (answer code, issuer field 55 hex).
 */
public class PBOCOnlineData extends IssuerAnswer {
}

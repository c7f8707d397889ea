package com.dralero.command;

/**
 * Stand-in for the C821 reader SDK's response holder (the SDK is not available here): the last
 * answer the reader gave to a Command.
 */
public class CorresponseUtil {
    public static byte[] cBuffer;
}

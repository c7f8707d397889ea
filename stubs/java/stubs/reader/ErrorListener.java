package stubs.reader;

/**
 * Stand-in helper shared by the card-reader SDK stand-ins (stubs/java), not a vendor class: the failure
 * callback that the vendors' listeners have alike. A vendor listener that a reader step may fail extends it.
 */
public interface ErrorListener {
    void onError(int errorCode, String errorMsg);
}

package com.landicorp.robert.comm.api;

/**
 * Stand-in for the Landi reader SDK (not available here): search callback and channel of the link to the reader.
 */
public class CommunicationManagerBase {

    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    public enum DeviceCommunicationChannel {
        BLUETOOTH
    }
}

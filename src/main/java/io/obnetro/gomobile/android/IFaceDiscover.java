package io.obnetro.gomobile.android;

/**
 * iFaces lists the device's network interfaces as text for the engine.
 */
public interface IFaceDiscover {
    String iFaces() throws Exception;
}

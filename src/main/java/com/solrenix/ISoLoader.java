package com.solrenix;

/**
 * Loads the native library of the network library; initSDK uses System.loadLibrary when none is
 * given.
 */
public interface ISoLoader {
    void loadSalmonLibrary();
}

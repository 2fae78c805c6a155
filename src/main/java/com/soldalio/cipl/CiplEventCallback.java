package com.soldalio.cipl;

/**
 * Marker for objects that receive Cipl notification events.
 * To set the Event handler use the {@link Cipl#setEventCallback(CiplEventCallback)} method.
 */
public interface CiplEventCallback {
}

/*
 * Callback telling a host whether edited input holds valid data.
 */
package com.quavotec.Altimeter.listeners;

public interface OnInputValuesChangeListener {
    void onInputValuesChanged(boolean containsValidData);
}

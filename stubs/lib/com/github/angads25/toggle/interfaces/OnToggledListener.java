// A stand-in for the Toggle library (com.github.angads25.toggle), written for running this app here:
// only the members the app calls.
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.model.ToggleableView;

/** Told each time the user flips a switch. */
public interface OnToggledListener {
    void onSwitched(ToggleableView toggleableView, boolean isOn);
}

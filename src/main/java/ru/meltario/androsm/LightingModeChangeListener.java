/*
 * Callback receiving the new light or dark mode when it changes.
 */
package ru.meltario.androsm;

public interface LightingModeChangeListener {
    public static enum LightingMode {
        LIGHT, DARK
    }
    public void lightingModeChanged(LightingMode mode);
}

/*
 * Callback that receives a Location and returns a boolean.
 */
package ru.meltario.androsm.layers;

import android.location.Location;

public interface LocListener {
    boolean locationChanged(Location loc);
}

package ru.meltario.androsm.layers;

import android.view.MotionEvent;

/**
 * Слои, способные реагировать на (единичное) нажатие
 *
 */
public interface Touchable extends Orderable {
    /**
     * @param e событие MotionEvent на конкретном узле
     * @return true, если событие обработано и дальше распространять не нужно
     */
    boolean onTouch(MotionEvent e);
}

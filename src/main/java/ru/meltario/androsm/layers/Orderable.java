package ru.meltario.androsm.layers;

public interface Orderable {

    /**
     * фоновые слои (тили)
     */
    public static final int ORDER_BACKGROUND = -10;
    /**
     * все примитивы карты, отрисовываемые в основном перадком рендеринга
     */
    public static final int ORDER_FOREGROUND = 0;
    /**
     * (POI/текущее положение и т.д.)
     */
    public static final int ORDER_IMPORTANT = 10;
    /**
     * Layers set offsets from these levels, for example ORDER_IMPORTANT + 4 or ORDER_TOP - 10.
     */
    public static final int ORDER_TOP = 100;

    int getZorder();
}

/*
 * Draws a status panel for the map's layers that implement DownloadingProvider, showing whether
 * each is loading from the internet, from the filesystem or neither. Every draw first calls
 * update, which recounts layer states and recomputes the rectangle that getBounds returns. A touch
 * switches between a folded mode, with at most two icons side by side, and an unfolded mode with
 * one row per layer holding an icon and its message.
 */
package ru.meltario.androsm.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import ru.meltario.androsm.MapView;
import ru.meltario.androsm.R;
import ru.meltario.androsm.layers.BaseLayer;
import ru.meltario.androsm.layers.DownloadingProvider;

public class NetworkOverlay extends Overlay {
    private boolean folded = false;
    private Rect bounds = new Rect();

    private int internetCount;
    private int filesystemCount;
    private int nothingCount;

    /**
     * These initializers run after the Overlay constructor has set parent, so its resources are
     * already available here.
     */
    protected Bitmap btDownload = BitmapFactory.decodeResource(
            parent.getResources(), R.drawable.download_indicator);
    protected Bitmap btDownloadLocal = BitmapFactory.decodeResource(
            parent.getResources(), R.drawable.download_local_indicator);
    protected Bitmap btDownloadNothing = BitmapFactory.decodeResource(
            parent.getResources(), R.drawable.download_indicator_nothing);


    /**
     * Each icon is laid out as a square of this side, taken from the internet icon's width.
     */
    private int btSize = btDownload.getWidth();
    private Paint paint;

    public NetworkOverlay(MapView mapview) {
        super(mapview);
        paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setTextSize(14 * parent.getPixelDensity());
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        update();

        if (folded) {
            if (internetCount != 0)
                canvas.drawBitmap(btDownload, 5, 5, null);

            if (filesystemCount != 0)
                canvas.drawBitmap(btDownloadLocal, 5 + (internetCount == 0 ? 0 : btSize + 5), 5, null);
        } else {
            int i = 0;
            for (BaseLayer l : parent.getLayers()) {
                if (l instanceof DownloadingProvider) {
                    DownloadingProvider d = (DownloadingProvider) l;

                    DownloadingProvider.DownloadState downloadState = d.getDownloadState();

                    String message = d.getMessage();

                    // Idle layers without a message take no row and do not advance i, so the drawn
                    // rows stay contiguous.
                    if ((downloadState == DownloadingProvider.DownloadState.Nothing) &&
                            (message == null)) continue;

                    Bitmap image = null;
                    switch (downloadState) {
                        case Internet:
                            image = btDownload;
                            break;
                        case Filesystem:
                            image = btDownloadLocal;
                            break;
                        case Nothing:
                            image = btDownloadNothing;
                            break;
                    }

                    if (image != null) {
                        canvas.drawBitmap(image,
                                5,
                                5 + (btSize + 5) * i, null);
                    }

                    if (message != null) {
                        canvas.drawText(message,
                                5 + btSize + 5,
                                5 + (btSize - paint.ascent()) / 2f + (btSize + 5) * i, paint);
                    }


                    i++;
                }
            }
        }
    }

    /**
     * Idle layers are counted only when they carry a message, matching the rows that draw shows.
     */
    private void update() {
        internetCount = 0;
        filesystemCount = 0;
        nothingCount = 0;

        for (BaseLayer l : parent.getLayers()) {
            if (l instanceof DownloadingProvider) {
                DownloadingProvider.DownloadState downloadState = ((DownloadingProvider) l).getDownloadState();
                switch (downloadState) {
                    case Internet:
                        ++internetCount;
                        break;
                    case Filesystem:
                        ++filesystemCount;
                        break;
                    case Nothing:
                        if (((DownloadingProvider) l).getMessage() != null)
                            ++nothingCount;
                        break;
                }
            }
        }

        bounds.top = 5;
        bounds.left = 5;
        if (folded) {
            bounds.bottom = btSize + 5;

            if ((internetCount != 0) && (filesystemCount != 0)) {
                bounds.right = 5 + btSize + btSize + 5;
            } else if ((internetCount == 0) && (filesystemCount == 0)) {
                // With no icon to show, the folded panel has zero width.
                bounds.right = 5;
            } else {
                bounds.right = btSize + 5;
            }
        } else {
            // Each counted layer adds one icon height plus a 5 px gap; the width is a fixed 100 px
            // whatever the message length.
            bounds.bottom = 5 + (btSize + 5) * (internetCount + filesystemCount + nothingCount);
            bounds.right = bounds.left + 100;
        }
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Each touch routed here toggles the mode and reports the event as handled; the new layout
        // and bounds appear on the next draw.
        folded = !folded;
        return true;
    }
}

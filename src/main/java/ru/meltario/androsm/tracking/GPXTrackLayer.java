/*
 * Draws a Track on the map as dots joined by lines, thinning points so that about 75 visible
 * points are drawn per frame. A static layer loads a saved track by index from TrackManager and
 * ignores service events and locations. A dynamic layer takes its track from a TrackerService
 * binder and passes live locations on to it. It also draws a line from the last drawn point to the
 * newest location. render counts visible points in a first pass to pick a step, then draws in a
 * second pass.
 */
package ru.meltario.androsm.tracking;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;

import java.util.List;

import ru.meltario.androsm.MapView;
import ru.meltario.androsm.Pausable;
import ru.meltario.androsm.SettingsActivity;
import ru.meltario.androsm.Utils;
import ru.meltario.androsm.layers.BaseLayer;
import ru.meltario.androsm.layers.Orderable;
import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.projections.Projection;
import ru.meltario.androsm.tracking.Track.TrackPoint;
import ru.meltario.androsm.tracking.Track.TrackSeg;

/**
 * Displays a track in a MapView and manages used TrackerService
 * GPXTrackLayer created with service that's actually tracking the route is "dynamic"
 * and otherwise it's "static"
 * "static" GPXTrackLayer ignores ServiceAttached/Detached and locations
 * "dynamic" GPXTrackLayer doesn't ignore ServiceAttached/Detached and locations
 * */
public class GPXTrackLayer extends BaseLayer implements Pausable {
  
  private Paint pt = new Paint();
  private Track track;
  /**
   * Null for static layers and after serviceDetached; while it is null, addLocation drops
   * locations.
   */
  private TrackerService.TrackerBinder tracker;
  /**
   * Counts every point projected in the last render, including those skipped as too dense.
   */
  private int lastPointsDrawn;
  /**
   * Target number of visible points per frame; render derives its step from it.
   */
  private static final int PointsLimit = 75;
  private int mainColor, miscColor;
  private boolean isStatic;
  /**
   * Newest location accepted by addLocation; pause clears it.
   */
  private Location liveLoc;

  public GPXTrackLayer(MapView parent, Projection proj, int trackIndex){
    super(parent, proj);
    isStatic = true;
    Utils.logi("GPSTrackLayer: loading static track "+ trackIndex);
    track = TrackManager.getInstance(parent.getContext()).findTrack(trackIndex);
    // render dereferences track without checks, so a missing track fails here instead.
    if (track==null) throw new IllegalArgumentException("GPXTrackLayer got null track");
    Utils.logi("GPXTrackLayer: got track "+track);
    init();
  }
  
  public GPXTrackLayer(MapView parent, Projection proj, TrackerService.TrackerBinder tracker){
    super(parent, proj);
    // Must be set before init, which picks colours by it, and before serviceAttached, which
    // ignores static layers.
    isStatic = false;
    init();
    serviceAttached(tracker);
  }
  
  private void init(){
    setZorder(Orderable.ORDER_IMPORTANT);
    // Set colors
    if (isStatic){
      mainColor = Color.rgb(0, 136, 0);
      miscColor = Color.rgb(0,170,0);
    }else{
      mainColor = Color.BLUE;
      miscColor = Color.rgb(90, 0, 255);
    }
    pt.setAntiAlias(true);
    // setColor in render replaces this alpha, so render sets it again per segment.
    pt.setAlpha(170);
  }
  
  /**
   * Returns the first point of the first part of the first segment, or null when the track has no
   * point there; an empty segment still holds one empty part, so get(0) throws and is caught.
   */
  public LatLon getTrackStart(){
    LatLon start;
    try{
       start = new LatLon();
       TrackPoint first = track.getSegment(0).getPart(0).get(0);
       start.lat = first.lat;
       start.lon = first.lon;
     }catch(NullPointerException | IndexOutOfBoundsException e){
       start = null;
     }
     return start;
  }
  
  @Override
  public boolean isPersistent() {
    return false;
  }
  
  @Override
  public void render(Canvas cc){
    // In degraded mode only thick points are drawn and the step is tripled.
    boolean deg = degraded;
    // Dot radius is 3 px scaled by density; it also sets the degraded stroke width and the density
    // threshold of 3*rad.
    float rad = 3f*parent.getPixelDensity();
    if (deg) pt.setStrokeWidth(2*rad);
    else pt.setStrokeWidth(2*parent.getPixelDensity());
    PointF res = new PointF(), prevPt = new PointF(0,0);
    lastPointsDrawn = 0;
    int debug_pointsDrawn = 0, pointsVisible = 0;
    long time0 = System.currentTimeMillis();
    int segCount = track.getSegmentCount();
    int step = 1;
    
    // first time: count points
    for(int sn=0; sn<segCount; sn++){
      TrackSeg segment = track.getSegment(sn);
      int partCount = segment.getPartCount();
      if (segment.isVisible(cProj))
        for(int i=0;i<partCount;i++)
          if (segment.isPartVisible(cProj, i)) 
              pointsVisible += segment.getPart(i).size();
    }
    // Example: 200 visible points give ceil(200/75)=3, so every third point is drawn; degraded
    // makes it 9.
    if (pointsVisible>PointsLimit) step = (int) Math.ceil(1f*pointsVisible/PointsLimit);
    if (deg) step*=3;

    for(int sn=0; sn<segCount; sn++){
      // The last segment uses mainColor and earlier ones use miscColor.
      if (sn==segCount-1) pt.setColor(mainColor);
      else pt.setColor(miscColor);
      pt.setAlpha(170);
      // (0,0) marks "no previous point", so separate segments are never joined by a line.
      prevPt.set(0, 0);
      TrackSeg segment = track.getSegment(sn);
      int partCount = segment.getPartCount();

      if (segment.isVisible(cProj))
        for(int i=0;i<partCount;i++){
          List<TrackPoint> part = segment.getPart(i);
          if (segment.isPartVisible(cProj, i)){
            int partSize = part.size();
            for(int j=0;j<partSize; j+=step){
              TrackPoint point = part.get(j);
              cProj.toWin(point.lat, point.lon, res);
              lastPointsDrawn++;
              
              // Below OSM scale 17, a point closer than 3*rad to the last kept one is skipped.
              // prevPt is not updated, so the gap is measured from the last kept point.
              if ((PointF.length(res.x-prevPt.x, res.y-prevPt.y) < 3*rad) && (cProj.getScaleOsm()<17)) 
                continue; // too dense
              // Drawing when either end is on screen keeps lines that enter the view from an
              // off-screen point.
              if (cProj.isXYOnScreen(res) || cProj.isXYOnScreen(prevPt)){
                debug_pointsDrawn++;
                if (!deg){
                  if (prevPt.x!=0 && prevPt.y!=0)
                    cc.drawLine(res.x, res.y, prevPt.x, prevPt.y, pt);
                  cc.drawCircle(res.x, res.y, rad, pt);
                }else cc.drawPoint(res.x, res.y, pt);
              }
              prevPt.set(res);
            }
        }
      }
    }

    // last point to GPS
    if (!isStatic && liveLoc!=null && !deg && prevPt.x!=0 && prevPt.y!=0){
      cProj.toWin(liveLoc.getLatitude(), liveLoc.getLongitude(), res);
      cc.drawLine(res.x, res.y, prevPt.x, prevPt.y, pt);
    }

    long time1 = System.currentTimeMillis();
    if (SettingsActivity.GLOBAL_DEBUG){
      cc.drawText(track.getPointCount()+" pts total", 30, 20, pt);
      cc.drawText(pointsVisible+" pts visible, "+debug_pointsDrawn+" drawn", 30, 30, pt);
      cc.drawText("step:"+step, 30, 40, pt);
      cc.drawText("rendered in " + (time1-time0)+"ms", 30, 50, pt);
    }
  }
  
  public Track getTrack(){
    return track;
  }
  
  public boolean isLayerStatic(){
    return isStatic;
  }
  
  //this is for live GPS updating
  public void addLocation(Location loc){
    // Live locations are only recorded through a dynamic layer with an attached tracker.
    if (isStatic) Utils.loge("GpxTrackLayer: add location to static track!");
    else if (tracker != null) {
      liveLoc = loc;
      tracker.sendLocation(loc);
    }
  }

  public void serviceDetached(){
    // The track stays set, so the layer keeps drawing the last track after the service goes.
    if (!isStatic) tracker = null;
  }
  
  public void serviceAttached(TrackerService.TrackerBinder tracker){
    if (!isStatic){
      this.tracker = tracker;
      // Replaces whatever track the layer held with the binder's track.
      this.track = tracker.getTrack();
    }
  }
  
  public boolean trackExists(){
    return TrackManager.getInstance(parent.getContext()).trackExists(track.getHeader());
  }

  @Override
  public void pause(SharedPreferences.Editor editor) {
    // Clearing it stops a line being drawn to a stale position after resume; nothing is written to
    // preferences.
    liveLoc = null;
  }
  
  @Override
  public void resume(SharedPreferences pref){  }
}

/*
 * Holds a GPS track as a list of segments, each split into parts of at most 25 points with
 * bounding boxes so that drawing can skip off-screen parts. addLocation filters incoming fixes by
 * a speed-dependent minimum interval of 2–5 s and a minimum distance, then appends to the active
 * segment. saveTrack and the stream constructor use a versioned binary layout that excludes the
 * header, which is passed separately. exportGpx writes GPX 1.1, and importTrack parses GPX with
 * SAX into one Track per trk or rte element.
 */
package ru.meltario.androsm.tracking;

import android.graphics.RectF;
import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import ru.meltario.androsm.Utils;
import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.projections.Projection;

public class Track {
  
  /**
   * Metadata kept apart from the point data; pointCount is kept up to date by addPoint and is not
   * recounted on load.
   */
  static class TrackHeader implements Serializable {
    private static final long serialVersionUID = 7145286146576149878L;
    long date;
    String filename;
    String name;
    int pointCount;
  }

  private static SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
  private static SimpleDateFormat sdfName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  /**
   * Bounds in milliseconds for the minimum interval between recorded points, chosen by speed in
   * addLocation.
   */
  private static final int MIN_TIME = 2000, MAX_TIME = 5000; 
  /**
   * Written first by saveTrack; the stream constructor rejects any other value.
   */
  private static final int FILE_FORMAT_VERSION = 1;
  
  private int minTime;
  /**
   * Minimum distance between recorded points, in the units LatLon.distBetween returns.
   */
  private int minDist;
  private List<TrackSeg> segs = new ArrayList<TrackSeg>();
  /**
   * Segment that addPoint appends to; the stream constructor leaves it null, so startSegment must
   * run before points are added to a loaded track.
   */
  private TrackSeg activeSeg=null;
  /**
   * Last accepted point, which the time and distance filters compare against; it is not restored
   * on load.
   */
  private TrackPoint lastLoc = null;
  private final TrackHeader header;
  
  Track(){
    header = new TrackHeader();
    header.date = new Date().getTime();
    header.filename = sdfFile.format(new Date()) + ".bin";
    header.name = sdfName.format(new Date());
    startSegment();
    minDist = 2;
    minTime = MIN_TIME;
  }

  /**
   * Reads in the same order saveTrack writes: version, minTime, minDist, segment count, then each
   * segment.
   */
  Track(DataInputStream is, TrackHeader hh) throws IOException{
    int dataFormat = is.readInt();
    if (dataFormat != FILE_FORMAT_VERSION)
      throw new IllegalArgumentException("Wrong file version!");
    header = hh;
    
    minTime = is.readInt();
    minDist = is.readInt();
    int nSegs = is.readInt();
    for(int i=0;i<nSegs;i++)
      segs.add(new TrackSeg(is));
  }
  
  
  void saveTrack(DataOutputStream dos) throws IOException{
    dos.writeInt(FILE_FORMAT_VERSION);
    dos.writeInt(minTime);
    dos.writeInt(minDist);
    dos.writeInt(segs.size());
    for(TrackSeg k : segs) k.saveToStream(dos);
  }
  
  TrackHeader getHeader(){
    return header;
  }
  
  public void startSegment(){
    // An empty active segment is reused, so repeated calls never stack empty segments.
    if (activeSeg==null || !activeSeg.isEmpty()){
      activeSeg = new TrackSeg();
      segs.add(activeSeg);
    }
  }
  
  public int getSegmentCount(){
    return segs.size();
  }
  
  public TrackSeg getSegment(int index){
    return segs.get(index);
  }
  
  public TrackSeg getActiveSegment(){
    return activeSeg;
  }
  
  public int getPointCount(){
    return header.pointCount;
  }
  
  public boolean isEmpty(){
    return header.pointCount==0;
  }
  
  public float getCurrentTimeDist(){
    return minTime;
  }
  
  public void addLocation(Location ll){
    if (ll==null) return;
    // The first point of a track is always accepted.
    if (lastLoc != null){
      if (ll.hasSpeed()){
        double s = Utils.mps2kmph(ll.getSpeed());
        // Example: at 30 km/h, minTime is 2000 + 3000*(23/53), which is 3301 ms after truncation.
        if (s>60) minTime = MAX_TIME;
        else if (s<7) minTime = MIN_TIME;
        else minTime = (int) (MIN_TIME + (MAX_TIME-MIN_TIME)*((s-7)/53));
      }else minTime = MIN_TIME;
    
      // abs lets fixes with earlier timestamps pass the interval check as well.
      long timeDiff = Math.abs(ll.getTime()-lastLoc.time);
      if (timeDiff<minTime || timeDiff <10) return;
    
      double dist = LatLon.distBetween(ll.getLatitude(), ll.getLongitude(), lastLoc.lat, lastLoc.lon);
      if (dist<minDist) return;
    }
    addPoint(new TrackPoint(ll));
  }
  
  /**
   * Skips the filters; the importer uses it, and it still updates lastLoc for later addLocation
   * calls.
   */
  public void addPoint(TrackPoint pt){
   lastLoc = pt;
   header.pointCount++;
   activeSeg.addPoint(lastLoc); 
  }
  
  public void exportGpx(File ff) throws IOException{
    Utils.logi(this+".export to "+ff.getPath());
    PrintStream ps = new PrintStream(ff);
    ps.println("<?xml version='1.0' encoding='UTF-8'?>");
    ps.println("<gpx version='1.1' creator='AndrOSM' xmlns='http://www.topografix.com/GPX/1/1'>");
    ps.println("<trk>");
    if (header.name!=null)
      ps.println("<name>"+header.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</name>");
    for(TrackSeg k:segs) k.exportToGpx(ps);
    ps.println("</trk>\n</gpx>\n");
    ps.close();
  }
  
  /**
   * Returns the parsed tracks, or null when parsing throws.
   */
  public static List<Track> importTrack(InputStream gpxFile, String filename){
    List<Track> ret;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true); // the handler matches elements by their local names
    try{
      // don't resolve external entities from imported files
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }catch(Exception ignored){
    }
    try{
      GpxHandler handler = new GpxHandler(filename);
      SAXParser parser = factory.newSAXParser();
      parser.parse(gpxFile, handler);
      ret = handler.getTracks();
    }catch(Exception ez){
      Utils.loge("Track("+gpxFile+"): ", ez);
      ret = null;
    }
    return ret;
  }
  
  private static class GpxHandler extends DefaultHandler {
    
    /**
     * pt is the point being filled, or null when its coordinates failed to parse.
     */
    Track ctrk;
    TrackPoint pt;
    List<Track> tracks = new ArrayList<Track>();
    boolean mSuccess;
    /**
     * Cleared at every start and end tag, so at endElement it holds only the text of the element
     * just closed.
     */
    final StringBuilder cStr = new StringBuilder();
    private String filename;

    public GpxHandler(String filename){
      mSuccess = true; 
      this.filename = filename;
    }

    @Override
    public void startElement(String uri, String localName, String name,
        Attributes attributes) throws SAXException {
      try{
      if ("trk".equals(localName)) {
          ctrk = new Track();
          tracks.add(ctrk);
          // A new Track has a default name; clearing it lets the first name element or the
          // fallback at endElement decide.
          ctrk.header.name = null;
      } else if ("rte".equals(localName)) {
        ctrk = new Track();
        tracks.add(ctrk);
        // Routes have no trkseg, so points go into the new Track's initial empty segment, which
        // startSegment reuses.
        ctrk.startSegment();
        ctrk.header.name = null;
      } else if ("trkseg".equals(localName)) {
          // The first trkseg reuses the initial empty segment; later ones start new segments.
          ctrk.startSegment();
      } else if ("trkpt".equals(localName) || "rtept".equals(localName)) {
          pt = new TrackPoint();
          handleLocation(pt, attributes);
      }
      }
      finally{
        cStr.setLength(0);
      }
    }

    @Override
    public void endElement(String uri, String localName, String name)
        throws SAXException {
      if ("trkpt".equals(localName) || "rtept".equals(localName)){
        // Points whose coordinates failed to parse are dropped.
        if (pt!=null) ctrk.addPoint(pt);
      }else if ("time".equals(localName)){
        if (pt!=null) try {
          // Only the "yyyy-MM-ddTHH:mm:ssZ" form parses; other forms are logged and leave time
          // unchanged.
          pt.time = TrackPoint.sdfRFC.parse(cStr.toString()).getTime();
        }catch(ParseException pe){
          Utils.loge("gpx import: ", pe);
        }
      }else if ("ele".equals(localName)){
        // Elevation is truncated to a whole number before being stored.
        if (pt!=null) pt.ele = (int) Float.parseFloat(cStr.toString());
      }else if ("hdop".equals(localName)){
        if (pt!=null) pt.hdop = Float.parseFloat(cStr.toString());
      }else if ("name".equals(localName)){
        // Only the first name element seen for a track is kept.
        if (ctrk!=null && ctrk.header.name==null)
          ctrk.header.name = cStr.toString();
      }else if ("trk".equals(localName)){
        ctrk.header.filename = sdfFile.format(new Date());
        if (ctrk.header.name==null){
          try{
           // The fallback name uses the first point's time, or the current time when the track has
           // no points.
           ctrk.header.name = "import "+sdfName.format(new Date(ctrk.segs.get(0).parts.get(0).get(0).time));
          }catch(NullPointerException | IndexOutOfBoundsException dd){
            ctrk.header.name = "import "+sdfName.format(new Date());
          }
        }
      }else if ("rte".equals(localName)){
        ctrk.header.filename = sdfFile.format(new Date());
        if (ctrk.header.name==null)
          ctrk.header.name = "import route "+filename; 
      }
      cStr.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {
      // SAX may deliver an element's text in several chunks, so the chunks are appended.
      cStr.append(ch, start, length);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
      // Recoverable errors only log and set the flag, so parsing continues.
      mSuccess = false;
      Utils.loge("Importing gpx: "+e.getMessage());
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
      mSuccess = false;
      Utils.loge("Importing gpx: "+e.getMessage());
    }

    private void handleLocation(TrackPoint locationNode, Attributes attributes) {
      try {
        locationNode.lat = Float.parseFloat(attributes.getValue("lat"));
        locationNode.lon = Float.parseFloat(attributes.getValue("lon"));
      } catch (NumberFormatException e) {
        // Clearing pt makes endElement skip this point and ignore its child values.
        pt = null;
      }
    }

    private List<Track> getTracks(){
      return tracks;
    }
  }

  public static class TrackPoint {
    /**
     * Formats and parses times as UTC with a literal Z.
     */
    final private static SimpleDateFormat sdfRFC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * NaN in ele or hdop means "not available".
     */
    public float lat, lon, ele, hdop;
    public long time;
    static {
      sdfRFC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    public boolean hasEle(){
      return !Float.isNaN(ele); 
    }

    public boolean hasHdop(){
      return !Float.isNaN(hdop); 
    }

    /**
     * Binary record of 24 bytes, read in the order saveToStream writes it: lat, lon, ele, time,
     * hdop.
     */
    private TrackPoint(DataInputStream is) throws IOException{
      lat = is.readFloat();
      lon = is.readFloat();
      ele = is.readFloat();
      time = is.readLong();
      hdop = is.readFloat();
    }
    
    private void saveToStream(DataOutputStream ds) throws IOException{
      ds.writeFloat(lat);
      ds.writeFloat(lon);
      ds.writeFloat(ele);
      ds.writeLong(time);
      ds.writeFloat(hdop);
    }

    public TrackPoint(Location src){
      lat = (float) src.getLatitude();
      lon = (float) src.getLongitude();
      time = src.getTime();
      if (src.hasAltitude()) ele = (float) src.getAltitude();
      else ele = Float.NaN;
      // Example: a horizontal accuracy of 12 m gives hdop 2.0.
      if (src.hasAccuracy()) hdop = src.getAccuracy()/6f;
      else hdop = Float.NaN;
    }
    public TrackPoint(){
      ele = Float.NaN; 
      hdop = Float.NaN;
    }
    static private Date dd = new Date();
    public void exportGpx(PrintStream ps){
      dd.setTime(time);
      String tt = "<time>"+ sdfRFC.format(dd) + "</time>";
      String ee = "";
      String s = "";
      if (hasEle()) ee = "<ele>"+ Math.round(ele) + "</ele>";
      // Locale.US keeps '.' as the decimal separator that GPX expects.
      if (hasHdop()) s = String.format(Locale.US, "<hdop>%.2f</hdop>", hdop);
      ps.printf("  <trkpt lat='"+lat+"' lon='"+lon+"'> %s %s %s </trkpt>\n", ee, tt, s);
    }
  }

  public static class TrackSeg {
    /**
     * Parts hold at most this many points and each has its own bounds, so render can skip parts
     * that are off screen.
     */
    public static final int PART_LEN = 25; 
    private List<List<TrackPoint>> parts = new ArrayList<List<TrackPoint>>();
    private List<RectF> partBounds = new ArrayList<RectF>();
    /**
     * The box starts inverted (left and bottom at MAX, right and top at -MAX), so the first
     * checkBounds sets all four sides; left/right hold longitude, bottom/top hold min/max
     * latitude.
     */
    private RectF bounds = new RectF(Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE);
    private int ptCount = 0;
    private List<TrackPoint> activePart;
    private RectF activePartBounds;
    
    public TrackSeg() {
      startPart();
    }
    
    /**
     * Reads the layout saveToStream writes; startPart creates each part, then the stored bounds
     * overwrite its empty box.
     */
    private TrackSeg(DataInputStream is) throws IOException{
      bounds.set(is.readFloat(), is.readFloat(), is.readFloat(), is.readFloat());
      ptCount = is.readInt();
      int numParts = is.readInt();
      for(int i=0; i<numParts; i++){
        startPart();
        activePartBounds.set(is.readFloat(), is.readFloat(), is.readFloat(), is.readFloat());
        int partSize = is.readInt();
        for(int j=0;j<partSize;j++)
          activePart.add(new TrackPoint(is));
      }
    }
    
    private void saveToStream(DataOutputStream ds) throws IOException{
      ds.writeFloat(bounds.left);
      ds.writeFloat(bounds.top);
      ds.writeFloat(bounds.right);
      ds.writeFloat(bounds.bottom);
      ds.writeInt(ptCount);
      ds.writeInt(parts.size());
      for(int i=0;i<parts.size();i++){
        List<TrackPoint> part = parts.get(i);
        RectF rr = partBounds.get(i);
        ds.writeFloat(rr.left);
        ds.writeFloat(rr.top);
        ds.writeFloat(rr.right);
        ds.writeFloat(rr.bottom);
        ds.writeInt(part.size());
        for(TrackPoint pt : part)
          pt.saveToStream(ds);
      }
    }
    
    private void startPart(){
      activePart = new ArrayList<TrackPoint>();
      parts.add(activePart);
      activePartBounds = new RectF(Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE);
      partBounds.add(activePartBounds);
    }
    
    private boolean isVisible(Projection p, RectF r){
      // Passes min lat, min lon, max lat, max lon.
      return (p.isOnScreen(r.bottom, r.left, r.top, r.right));      
    }
    
    public boolean isVisible(Projection p){
      return isVisible(p, bounds);
    }
    
    public boolean isPartVisible(Projection p, int part){
      return isVisible(p, partBounds.get(part));
    }

    public int getPartCount(){
      return parts.size();
    }
    
    public List<TrackPoint> getPart(int i){
      return parts.get(i);
    }
    
    public int getPointCount(){
      return ptCount;
    }

    public void addPoint(TrackPoint pt){
      // Example: points 1–25 fill the first part, and the 26th starts a second part.
      if (activePart.size()>=PART_LEN) startPart();
      ptCount++;
      activePart.add(pt);
      checkBounds(pt, bounds);
      checkBounds(pt, activePartBounds);
    }

    private void checkBounds(TrackPoint pt, RectF bounds){
      // Grows the box to include the point; top is the largest latitude.
      if (pt.lat < bounds.bottom) bounds.bottom = pt.lat;
      if (pt.lat > bounds.top) bounds.top = pt.lat;
      if (pt.lon < bounds.left) bounds.left = pt.lon;
      if (pt.lon > bounds.right) bounds.right = pt.lon;
    }
    
    public boolean isEmpty(){
      return ptCount==0;
    }
    
    public void exportToGpx(PrintStream ps){
      ps.println("<trkseg>");
      // Parts are flattened back into a single trkseg.
      for(List<TrackPoint> l : parts)
        for(TrackPoint loc : l)
          loc.exportGpx(ps);
      ps.println("</trkseg>\n");
    }
  }
}

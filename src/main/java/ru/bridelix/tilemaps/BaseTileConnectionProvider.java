package ru.bridelix.tilemaps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseTileConnectionProvider {
    /**
     * Opens connection for given tile coordinates
     *
     * @param tx tile x
     * @param ty tile y
     * @return stream with the tile data
     * @throws IOException on any i/o error
     */
    public InputStream openStream(int tx, int ty, int zoom) throws IOException {
        // 403 and any 5xx become an HttpException carrying the code. Other codes fall through to
        // getInputStream, which throws its own IOException for 4xx.
        HttpURLConnection conn = getConnection(tx, ty, zoom);
        conn.connect();
        int cc = conn.getResponseCode();
        if (cc == HttpURLConnection.HTTP_FORBIDDEN || cc / 100 == 5) throw new HttpException(conn);
        return conn.getInputStream();
    }

    public abstract HttpURLConnection getConnection(int tx, int ty, int zoom) throws IOException;

    public static class YandexTileProvider extends YandexBaseTileProvider {
        public YandexTileProvider() {
            super(Source.Satellite);
        }
    }

    public static class YandexVectorTileProvider extends YandexBaseTileProvider {
        public YandexVectorTileProvider() {
            super(Source.Vector);
        }
    }

    public static class YandexSchemeTileProvider extends YandexBaseTileProvider {
        public YandexSchemeTileProvider() {
            super(Source.Scheme);
        }
    }

    private static class YandexBaseTileProvider extends BaseTileConnectionProvider {

        public enum Source {
            Satellite,
            Vector,
            Scheme
        }

        /**
         * Placeholders in order: host number, x, y, zoom.
         */
        private static final String sSat = "http://sat0%d.maps.yandex.net/tiles?l=sat&v=3.68.0&&x=%d&y=%d&z=%d&lang=ru_RU",
                sVec = "http://vec0%d.maps.yandex.net/tiles?l=skl&v=2.44.0&x=%d&y=%d&z=%d&lang=ru_RU",
                sSch = "http://vec0%d.maps.yandex.net/tiles?l=map&v=2.44.0&x=%d&y=%d&z=%d&lang=ru_RU";

        protected String src;

        public YandexBaseTileProvider(Source source) {
            // Each enum value sets src; a null source throws here.
            switch (source) {
                case Satellite:
                    src = sSat;
                    break;
                case Vector:
                    src = sVec;
                    break;
                case Scheme:
                    src = sSch;
                    break;
            }
        }

        @Override
        public HttpURLConnection getConnection(int tx, int ty, int zoom) throws IOException {
            // (int)(random * 4) is 0..3, so the host number is 1..4.
            String su = String.format(src, 1 + (int) (Math.random() * 4), tx, ty, zoom);
            URL url = new URL(su);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Referer", "http://maps.yandex.ru/");
            conn.setRequestProperty("User-Agent", "Opera/9.80 (Windows NT 5.1; U; en) Presto/2.6.30 Version/10.63");
            conn.setRequestProperty("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
            return conn;
        }
    }

    public static class GMapsTileProvider extends BaseTileConnectionProvider {
        private static final String SALT = "Galileo";
        @Override
        public HttpURLConnection getConnection(int tx, int ty, int zoom) throws IOException {
            String src = "http://khm%d.google.com/kh/v=115&src=app&x=%d&y=%d&z=%d&s=%s";
            // Prefix length is (tx * 3 + ty) % 8, so 0..7, within the 7 characters of SALT.
            // Negative tx or ty gives a negative length and substring throws.
            String su = String.format(src, Math.random()>0.5?1:0, tx, ty, zoom, SALT.substring(0, (tx * 3 + ty) % 8));
            URL url = new URL(su);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Referer", "http://maps.google.com/");
            conn.setRequestProperty("Accept", "text/html, application/xml;q=0.9, application/xhtml+xml, image/png, image/webp, image/jpeg, image/gif, image/x-xbitmap, */*;q=0.1");
            conn.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.8");
            conn.setRequestProperty("Accept-Encoding", "deflate, gzip, x-gzip, identity, *;q=0");
            conn.setRequestProperty("User-Agent", "Opera/9.80 (Windows NT 5.2; U; ru) Presto/2.10.229 Version/11.61");
            return conn;
        }
    }

    public static class BingTileProvider extends BaseTileConnectionProvider {
        @Override
        public HttpURLConnection getConnection(int tx, int ty, int zoom) throws IOException {
            String src = "http://ecn.t%d.tiles.virtualearth.net/tiles/a%s.jpeg?g=1038&n=z";
            String su = String.format(src, Math.random()>0.5?0:1, quadKey(tx, ty, zoom));
            URL url = new URL(su);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Opera/9.80 (Windows NT 5.1; U; en) Presto/2.10.229 Version/11.64");
            return conn;
        }

        /**
         * One digit per zoom level, most significant bit first: x bit adds 1, y bit adds 2.
         * Example: tx=3, ty=5, zoom=3 gives "213". Zoom 0 gives an empty key.
         */
        private static String quadKey(int tileX, int tileY, int zoom) {
            StringBuilder quadKey = new StringBuilder();
            for (int i = zoom; i > 0; i--)
            {
                char digit = '0';
                int mask = (1 << (i-1));
                if ((tileX & mask) != 0) digit++;
                if ((tileY & mask) != 0) digit += 2;
                quadKey.append(digit);
            }
            return quadKey.toString();
        }

    }

    public static class DoubleGisTileProvider extends BaseTileConnectionProvider {
        @Override
        public HttpURLConnection getConnection(int tx, int ty, int zoom) throws IOException {
            String src="http://tile%d.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1";
            String su=String.format(src, Math.random()>0.5?1:2, tx, ty, zoom);
            URL url = new URL(su);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Referer", "http://maps.2gis.ru/");
            conn.setRequestProperty("Accept", "text/html, application/xml;q=0.9, application/xhtml+xml, image/png, image/webp, image/jpeg, image/gif, image/x-xbitmap, */*;q=0.1");
            conn.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.8");
            conn.setRequestProperty("Accept-Encoding", "deflate, gzip, x-gzip, identity, *;q=0");
            conn.setRequestProperty("User-Agent", "Opera/9.80 (Windows NT 5.1; U; en) Presto/2.10.229 Version/11.64");
            return conn;
        }
    }

    /**
     * The template takes x, y, zoom in that order. The no-argument constructor leaves url null, so
     * a subclass using it must override getUrl.
     */
    public static class SimpleUrlTileProvider extends BaseTileConnectionProvider {

        private String url;
        protected static char[] ABC=new char[] {'a', 'b', 'c'};

        public SimpleUrlTileProvider() {
        }

        public SimpleUrlTileProvider(String url) {
            this.url = url;
        }

        protected int rnd(int b) {
            return (int) (Math.random() * b);
        }

        public String getUrl(int tx, int ty, int zoom) {
            return String.format(url, tx, ty, zoom);
        }

        @Override
        public HttpURLConnection getConnection(int tx, int ty, int zoom) throws IOException {
            URL curl = new URL(getUrl(tx, ty, zoom));
            HttpURLConnection conn = (HttpURLConnection) curl.openConnection();
            return conn;
        }
    }
    public static class OsmTileProvider extends SimpleUrlTileProvider {
        public OsmTileProvider() {
            super();
            // Defaults to MAPNIK.
            src=Source.MAPNIK;
        }

        private Source src;
        public static enum Source {
            MAPNIK {
                @Override
                String getUrl(int tx, int ty, int zoom){
                    // Path order is zoom/x/y, unlike the x, y, zoom order of SimpleUrlTileProvider
                    // templates.
                    return "http://"+(Math.random()>0.5?"a":"b")+".tile.openstreetmap.org/"+zoom+"/"+tx+"/"+ty+".png";
                }
            },
            STAMEN_TONER {
                @Override
                String getUrl(int tx, int ty, int zoom) {
                    return "http://tile.stamen.com/toner/"+zoom+"/"+tx+"/"+ty+".png";
                }
            };

            abstract String getUrl(int tx, int ty, int zoom);
        }

        public OsmTileProvider(Source ss) {
            src = ss;
        }

        /**
         * Replaces the format-based getUrl, so the null url left by the superclass is never
         * formatted.
         */
        public String getUrl(int tx, int ty, int zoom){
            return src.getUrl(tx,ty,zoom);
        }
    }

    public static class YandexTrafficTileProvider extends BaseTileConnectionProvider {
        /**
         * "%%" formats to a literal "%", so the URL carries "%2C" between the two layers. The last
         * placeholder is the traffic timestamp.
         */
        private static final String src = "http://jgo.maps.yandex.net/tiles?l=trf%%2Ctrfe&lang=ru_RU&x=%d&y=%d&z=%d&tm=%d";
        public long time, updateTime;
        /**
         * Runs at most once per 5 s. updateTime is stamped before the request so concurrent or
         * repeated callers skip, and again after it so the 5 s are counted from completion.
         */
        public synchronized void updateTime(){
            if(System.currentTimeMillis()-updateTime<5000)return;
            System.out.println(this+".updateTime() called at "+new Date());
            updateTime=System.currentTimeMillis();
            try {
                URL u = new URL("http://api-maps.yandex.ru/services/traffic-info/1.0/?format=json&lang=ru_RU");
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.connect();
                StringBuilder res = new StringBuilder();
                InputStream is = conn.getInputStream();
                byte[] bb = new byte[1024];
                int rd;
                while ((rd = is.read(bb)) != -1) {
                    res.append(new String(bb, 0, rd));
                }
                is.close();
                String data = res.toString();
                // Takes the first digit run between timestamp": and the following comma. If
                // nothing matches, time keeps its previous value.
                Matcher m = Pattern.compile("timestamp\":(\\d*?),").matcher(data);
                if (m.find()) {
                    time = Long.valueOf(m.group(1));
                    System.out.println(this+".updateTime(): timestamp is "+time);
                }
            } catch (IOException e) {
                // Zero makes the next getConnection call try again, still limited by the 5 s
                // guard.
                time=0;
            }
            updateTime=System.currentTimeMillis();
        }

        @Override
        public HttpURLConnection getConnection(int tx, int ty, int zoom) throws IOException {
            // Refreshes when there is no timestamp yet or the last attempt is older than 60 s.
            if(time==0||System.currentTimeMillis()-updateTime>60000) updateTime();
            URL url = new URL(String.format(src, tx, ty, zoom, time));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Referer", "http://maps.yandex.ru/");
            connection.setRequestProperty("User-Agent", "Opera/9.80 (Windows NT 5.1; U; en) Presto/2.6.30 Version/10.63");
            connection.setRequestProperty("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
            return connection;
        }
    }
}

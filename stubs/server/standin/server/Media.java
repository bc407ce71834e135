/*
 * Stand-in for the app's REST server (test code), not the real server: file types, image facts
 * (size, EXIF date, orientation and GPS), scaled renditions and the ustar archive of POST /images.
 */
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import javax.imageio.ImageIO;

final class Media {

    /** What is known about a stored picture; width 0 when the bytes are not a readable image. */
    static final class Info {
        int width, height, orientation = 1;
        boolean alpha;
        Date taken;
        Double lat, lng;
        String color;
    }

    /** Types the JDK's table lacks. */
    private static final Map<String, String> TYPES = Map.of("heic", "image/heic", "3gp", "video/3gpp",
            "mkv", "video/x-matroska", "avi", "video/x-msvideo");

    static String mimeType(String name) {
        String lower = name.toLowerCase(), type = TYPES.get(lower.substring(lower.lastIndexOf('.') + 1));
        type = type != null ? type : URLConnection.guessContentTypeFromName(lower);
        return type != null ? type : "application/octet-stream";
    }

    /** Reads the picture facts; Info.width stays 0 when ImageIO cannot decode the bytes. */
    static Info info(byte[] data) {
        Info info = new Info();
        try {
            exif(data, info);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                boolean turned = info.orientation >= 5;
                info.width = turned ? img.getHeight() : img.getWidth();
                info.height = turned ? img.getWidth() : img.getHeight();
                info.alpha = img.getColorModel().hasAlpha();
                BufferedImage px = scale(img, 1, 4);
                long r = 0, g = 0, b = 0;
                int n = px.getWidth() * px.getHeight();
                for (int y = 0; y < px.getHeight(); y++) {
                    for (int x = 0; x < px.getWidth(); x++) {
                        Color c = new Color(px.getRGB(x, y));
                        r += c.getRed();
                        g += c.getGreen();
                        b += c.getBlue();
                    }
                }
                info.color = String.format("#%02x%02x%02x", r / n, g / n, b / n);
            }
        } catch (IOException | RuntimeException e) {
            info.width = 0;
        }
        return info;
    }

    /** The picture turned upright and fitted in box x box pixels (never enlarged), as JPEG or PNG. */
    static byte[] rendition(byte[] data, Info info, int box) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) return data;
        BufferedImage out = scale(img, info.orientation, box);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, info.alpha ? "png" : "jpg", bytes);
        return bytes.toByteArray();
    }

    private static BufferedImage scale(BufferedImage img, int orientation, int box) {
        boolean turned = orientation >= 5;
        int w = turned ? img.getHeight() : img.getWidth(), h = turned ? img.getWidth() : img.getHeight();
        double f = Math.min(1.0, (double) box / Math.max(w, h));
        int tw = Math.max(1, (int) Math.round(w * f)), th = Math.max(1, (int) Math.round(h * f));
        boolean alpha = img.getColorModel().hasAlpha();
        BufferedImage out = new BufferedImage(tw, th, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        AffineTransform t = new AffineTransform();
        t.scale(f, f);
        // EXIF orientation: 3 = 180 degrees, 6 = 90 clockwise, 8 = 90 counter-clockwise
        if (orientation == 3) {
            t.translate(w, h);
            t.rotate(Math.PI);
        } else if (orientation == 6) {
            t.translate(w, 0);
            t.rotate(Math.PI / 2);
        } else if (orientation == 8) {
            t.translate(0, h);
            t.rotate(-Math.PI / 2);
        }
        g.drawImage(img, t, null);
        g.dispose();
        return out;
    }

    // ---- EXIF (JPEG APP1 "Exif" segment holding a TIFF structure) ----

    private static void exif(byte[] b, Info info) {
        if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) return;
        int p = 2;
        while (p + 10 <= b.length && (b[p] & 0xff) == 0xff && (b[p + 1] & 0xff) != 0xda) {
            int len = ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
            if ((b[p + 1] & 0xff) == 0xe1 && new String(b, p + 4, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
                tiff(b, p + 10, info);
                return;
            }
            p += 2 + len;
        }
    }

    private static void tiff(byte[] b, int t, Info info) {
        boolean le = b[t] == 'I';
        Map<Integer, Integer> ifd0 = ifd(b, t, le, t + num(b, t + 4, 4, le));
        if (ifd0.containsKey(0x112)) info.orientation = num(b, ifd0.get(0x112) + 8, 2, le);
        String date = ascii(b, t, le, ifd0.get(0x132));
        if (ifd0.containsKey(0x8769)) {
            Map<Integer, Integer> ex = ifd(b, t, le, t + num(b, ifd0.get(0x8769) + 8, 4, le));
            String original = ascii(b, t, le, ex.get(0x9003));
            date = original != null ? original : date;
        }
        if (date != null) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                info.taken = f.parse(date.trim());
            } catch (java.text.ParseException e) {
                info.taken = null;
            }
        }
        if (ifd0.containsKey(0x8825)) {
            Map<Integer, Integer> gps = ifd(b, t, le, t + num(b, ifd0.get(0x8825) + 8, 4, le));
            if (gps.containsKey(2) && gps.containsKey(4)) {
                info.lat = degrees(b, t, le, gps.get(2)) * ("S".equals(ascii(b, t, le, gps.get(1))) ? -1 : 1);
                info.lng = degrees(b, t, le, gps.get(4)) * ("W".equals(ascii(b, t, le, gps.get(3))) ? -1 : 1);
            }
        }
    }

    /** Tag to the position of its 12-byte entry. */
    private static Map<Integer, Integer> ifd(byte[] b, int t, boolean le, int at) {
        Map<Integer, Integer> entries = new HashMap<>();
        int count = num(b, at, 2, le);
        for (int i = 0; i < count; i++) entries.put(num(b, at + 2 + 12 * i, 2, le), at + 2 + 12 * i);
        return entries;
    }

    private static String ascii(byte[] b, int t, boolean le, Integer entry) {
        if (entry == null) return null;
        int count = num(b, entry + 4, 4, le);
        int at = count <= 4 ? entry + 8 : t + num(b, entry + 8, 4, le);
        String s = new String(b, at, count, StandardCharsets.ISO_8859_1);
        int nul = s.indexOf(0);
        return nul >= 0 ? s.substring(0, nul) : s;
    }

    private static double degrees(byte[] b, int t, boolean le, int entry) {
        int at = t + num(b, entry + 8, 4, le);
        double v = 0;
        for (int i = 0; i < 3; i++) {
            long num = num(b, at + 8 * i, 4, le) & 0xffffffffL, den = num(b, at + 8 * i + 4, 4, le) & 0xffffffffL;
            v += den == 0 ? 0 : (double) num / den / Math.pow(60, i);
        }
        return v;
    }

    private static int num(byte[] b, int at, int size, boolean le) {
        int v = 0;
        for (int i = 0; i < size; i++) {
            int x = b[at + (le ? size - 1 - i : i)] & 0xff;
            v = (v << 8) | x;
        }
        return v;
    }

    // ---- ustar ----

    static void tarEntry(OutputStream out, String name, byte[] data) throws IOException {
        byte[] h = new byte[512];
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, h, 0, Math.min(100, n.length));
        put(h, 100, "0000644");
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        put(h, 124, String.format("%011o", data.length));
        put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000));
        java.util.Arrays.fill(h, 148, 156, (byte) ' ');
        h[156] = '0';
        put(h, 257, "ustar");
        put(h, 263, "00");
        int sum = 0;
        for (byte x : h) sum += x & 0xff;
        put(h, 148, String.format("%06o", sum));
        h[154] = 0;
        out.write(h);
        out.write(data);
        out.write(new byte[(512 - data.length % 512) % 512]);
    }

    static void tarEnd(OutputStream out) throws IOException {
        out.write(new byte[1024]);
    }

    private static void put(byte[] h, int at, String s) {
        byte[] v = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, h, at, v.length);
    }

    private Media() {
    }
}

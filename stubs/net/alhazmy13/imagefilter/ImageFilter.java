package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * Stand-in for the ImageFilter library (which cannot be had): the filters the editor uses, each a
 * plain pixel operation written here on the bitmap's ARGB ints. Every call returns a new mutable
 * ARGB_8888 bitmap of the same size and keeps each pixel's alpha.
 */
public class ImageFilter {

    /** The filters; the comments give the extra arguments applyFilter takes after the filter. */
    public enum Filter {
        GRAY, RELIEF, AVERAGE_BLUR /* mask size (odd) */, OIL /* radius */, NEON /* red, green, blue */,
        PIXELATE /* block size */, TV, INVERT, BLOCK, OLD, SHARPEN,
        LIGHT /* centreX, centreY, radius */, LOMO /* radius kept undarkened */, HDR,
        GAUSSIAN_BLUR /* sigma */, SOFT_GLOW /* glow amount 0..1 */, SKETCH,
        MOTION_BLUR /* xSpeed, ySpeed */, GOTHAM
    }

    public static Bitmap applyFilter(Bitmap src, Filter filter, Object... args) {
        int w = src.getWidth(), h = src.getHeight(), n = w * h;
        int[] p = new int[n], o = new int[n];
        src.getPixels(p, 0, w, 0, 0, w, h);
        switch (filter) {
            case GRAY:
                for (int i = 0; i < n; i++) {
                    int l = lum(p[i]);
                    o[i] = argb(p[i], l, l, l);
                }
                break;
            case RELIEF: // emboss: difference along the diagonal, lifted to mid grey
                o = kernel3(p, w, h, new int[]{-1, -1, 0, -1, 0, 1, 0, 1, 1}, 128);
                break;
            case AVERAGE_BLUR: // mean of the size x size square around each pixel
                o = blur(p, w, h, box((int) arg(args, 0) / 2));
                break;
            case OIL:
                oil(p, o, w, h, (int) arg(args, 0));
                break;
            case NEON: { // edges (Sobel on brightness) lit in the given colour on black
                double cr = arg(args, 0) / 255, cg = arg(args, 1) / 255, cb = arg(args, 2) / 255;
                int[] l = new int[n];
                for (int i = 0; i < n; i++) l[i] = lum(p[i]);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int gx = at(l, w, h, x + 1, y - 1) + 2 * at(l, w, h, x + 1, y) + at(l, w, h, x + 1, y + 1)
                                - at(l, w, h, x - 1, y - 1) - 2 * at(l, w, h, x - 1, y) - at(l, w, h, x - 1, y + 1);
                        int gy = at(l, w, h, x - 1, y + 1) + 2 * at(l, w, h, x, y + 1) + at(l, w, h, x + 1, y + 1)
                                - at(l, w, h, x - 1, y - 1) - 2 * at(l, w, h, x, y - 1) - at(l, w, h, x + 1, y - 1);
                        int e = Math.min(255, Math.abs(gx) + Math.abs(gy)), i = y * w + x;
                        o[i] = argb(p[i], (int) (e * cr), (int) (e * cg), (int) (e * cb));
                    }
                break;
            }
            case PIXELATE: { // each size x size block takes its average colour
                int s = Math.max(1, (int) arg(args, 0));
                for (int by = 0; by < h; by += s)
                    for (int bx = 0; bx < w; bx += s) {
                        int ye = Math.min(h, by + s), xe = Math.min(w, bx + s), r = 0, g = 0, b = 0, c = 0;
                        for (int y = by; y < ye; y++)
                            for (int x = bx; x < xe; x++, c++) {
                                int v = p[y * w + x];
                                r += R(v); g += G(v); b += B(v);
                            }
                        for (int y = by; y < ye; y++)
                            for (int x = bx; x < xe; x++) o[y * w + x] = argb(p[y * w + x], r / c, g / c, b / c);
                    }
                break;
            }
            case TV: { // dark scan lines every other pair of rows, plus fixed-seed snow
                Random rnd = new Random(1);
                for (int i = 0; i < n; i++) {
                    double f = ((i / w) & 2) == 0 ? 1 : 0.6;
                    int s = rnd.nextInt(41) - 20, v = p[i];
                    o[i] = argb(v, (int) (R(v) * f) + s, (int) (G(v) * f) + s, (int) (B(v) * f) + s);
                }
                break;
            }
            case INVERT:
                for (int i = 0; i < n; i++) o[i] = argb(p[i], 255 - R(p[i]), 255 - G(p[i]), 255 - B(p[i]));
                break;
            case BLOCK: // two tones: black or white by brightness
                for (int i = 0; i < n; i++) {
                    int l = lum(p[i]) >= 128 ? 255 : 0;
                    o[i] = argb(p[i], l, l, l);
                }
                break;
            case OLD: // sepia
                for (int i = 0; i < n; i++) {
                    int r = R(p[i]), g = G(p[i]), b = B(p[i]);
                    o[i] = argb(p[i], (int) (.393 * r + .769 * g + .189 * b), (int) (.349 * r + .686 * g + .168 * b),
                            (int) (.272 * r + .534 * g + .131 * b));
                }
                break;
            case SHARPEN:
                o = kernel3(p, w, h, new int[]{0, -1, 0, -1, 5, -1, 0, -1, 0}, 0);
                break;
            case LIGHT: { // brightens a disc, most at its centre
                double cx = arg(args, 0), cy = arg(args, 1), rad = arg(args, 2);
                for (int i = 0; i < n; i++) {
                    double d = Math.hypot(i % w - cx, i / w - cy);
                    int add = d < rad ? (int) (150 * (1 - d / rad)) : 0;
                    o[i] = argb(p[i], R(p[i]) + add, G(p[i]) + add, B(p[i]) + add);
                }
                break;
            }
            case LOMO: { // more contrast, and darkening beyond the radius from the centre
                double rad = Math.max(1, arg(args, 0));
                for (int i = 0; i < n; i++) {
                    double d = Math.hypot(i % w - w / 2.0, i / w - h / 2.0);
                    double f = d <= rad ? 1 : Math.max(0, 1 - (d - rad) / rad);
                    o[i] = argb(p[i], (int) (contrast(R(p[i]), 1.2) * f), (int) (contrast(G(p[i]), 1.2) * f),
                            (int) (contrast(B(p[i]), 1.2) * f));
                }
                break;
            }
            case HDR: { // local contrast: each pixel pushed away from its blurred surroundings
                int[] b = blur(p, w, h, gauss(4));
                for (int i = 0; i < n; i++)
                    o[i] = argb(p[i], 2 * R(p[i]) - R(b[i]), 2 * G(p[i]) - G(b[i]), 2 * B(p[i]) - B(b[i]));
                break;
            }
            case GAUSSIAN_BLUR:
                o = blur(p, w, h, gauss(arg(args, 0)));
                break;
            case SOFT_GLOW: { // a blurred copy screened over the image, mixed in by the amount
                double k = arg(args, 0);
                int[] b = blur(p, w, h, gauss(5));
                for (int i = 0; i < n; i++)
                    o[i] = argb(p[i], glow(R(p[i]), R(b[i]), k), glow(G(p[i]), G(b[i]), k), glow(B(p[i]), B(b[i]), k));
                break;
            }
            case SKETCH: { // grey colour-dodged by its own blurred negative: pencil lines on white
                int[] neg = new int[n];
                for (int i = 0; i < n; i++) {
                    int l = 255 - lum(p[i]);
                    neg[i] = argb(p[i], l, l, l);
                }
                int[] b = blur(neg, w, h, gauss(4));
                for (int i = 0; i < n; i++) {
                    int l = lum(p[i]), d = R(b[i]);
                    int v = d >= 255 ? 255 : Math.min(255, l * 255 / (255 - d));
                    o[i] = argb(p[i], v, v, v);
                }
                break;
            }
            case MOTION_BLUR: { // average along the movement vector behind each pixel
                double xs = arg(args, 0), ys = arg(args, 1);
                int steps = (int) Math.max(1, Math.max(Math.abs(xs), Math.abs(ys)));
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int r = 0, g = 0, b = 0;
                        for (int k = 0; k <= steps; k++) {
                            int v = at(p, w, h, x - (int) Math.round(k * xs / steps), y - (int) Math.round(k * ys / steps));
                            r += R(v); g += G(v); b += B(v);
                        }
                        o[y * w + x] = argb(p[y * w + x], r / (steps + 1), g / (steps + 1), b / (steps + 1));
                    }
                break;
            }
            case GOTHAM: // half the colour, more contrast, a cold blue cast
                for (int i = 0; i < n; i++) {
                    int l = lum(p[i]);
                    o[i] = argb(p[i], contrast((l + R(p[i])) / 2, 1.3) - 10, contrast((l + G(p[i])) / 2, 1.3),
                            contrast((l + B(p[i])) / 2, 1.3) + 20);
                }
                break;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(o, 0, w, 0, 0, w, h);
        return out;
    }

    /** Oil paint: each pixel takes the mean colour of the most common brightness level nearby. */
    private static void oil(int[] p, int[] o, int w, int h, int r) {
        int levels = 20;
        int[] lv = new int[p.length];
        for (int i = 0; i < p.length; i++) lv[i] = lum(p[i]) * (levels - 1) / 255;
        for (int y = 0; y < h; y++) {
            int[][] s = new int[4][levels]; // count, red, green, blue per level in a sliding window
            for (int x = -r; x <= r; x++) oilColumn(p, lv, w, h, x, y, r, s, 1);
            for (int x = 0; x < w; x++) {
                int best = 0;
                for (int k = 1; k < levels; k++) if (s[0][k] > s[0][best]) best = k;
                int c = s[0][best];
                o[y * w + x] = argb(p[y * w + x], s[1][best] / c, s[2][best] / c, s[3][best] / c);
                oilColumn(p, lv, w, h, x - r, y, r, s, -1);
                oilColumn(p, lv, w, h, x + r + 1, y, r, s, 1);
            }
        }
    }

    private static void oilColumn(int[] p, int[] lv, int w, int h, int x, int y, int r, int[][] s, int sign) {
        x = Math.max(0, Math.min(w - 1, x));
        for (int j = y - r; j <= y + r; j++) {
            int i = Math.max(0, Math.min(h - 1, j)) * w + x, k = lv[i];
            s[0][k] += sign;
            s[1][k] += sign * R(p[i]);
            s[2][k] += sign * G(p[i]);
            s[3][k] += sign * B(p[i]);
        }
    }

    /** 3x3 convolution (weights row by row) plus a bias; edges repeat the border pixels. */
    private static int[] kernel3(int[] p, int w, int h, int[] k, int bias) {
        int[] o = new int[p.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int r = bias, g = bias, b = bias;
                for (int j = 0; j < 9; j++) {
                    int v = at(p, w, h, x + j % 3 - 1, y + j / 3 - 1);
                    r += k[j] * R(v); g += k[j] * G(v); b += k[j] * B(v);
                }
                o[y * w + x] = argb(p[y * w + x], r, g, b);
            }
        return o;
    }

    /** Separable blur with a normalised 1-D kernel, across then down. */
    private static int[] blur(int[] p, int w, int h, float[] k) {
        int[] t = new int[p.length], o = new int[p.length];
        blurPass(p, t, w, h, k, 1, 0);
        blurPass(t, o, w, h, k, 0, 1);
        return o;
    }

    private static void blurPass(int[] s, int[] d, int w, int h, float[] k, int dx, int dy) {
        int r = k.length / 2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float fr = 0, fg = 0, fb = 0;
                for (int j = -r; j <= r; j++) {
                    int v = at(s, w, h, x + j * dx, y + j * dy);
                    fr += k[j + r] * R(v); fg += k[j + r] * G(v); fb += k[j + r] * B(v);
                }
                d[y * w + x] = argb(s[y * w + x], Math.round(fr), Math.round(fg), Math.round(fb));
            }
    }

    private static float[] box(int r) {
        float[] k = new float[2 * Math.max(0, r) + 1];
        java.util.Arrays.fill(k, 1f / k.length);
        return k;
    }

    private static float[] gauss(double sigma) {
        int r = (int) Math.max(1, Math.ceil(3 * sigma));
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) sum += k[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
        for (int i = 0; i < k.length; i++) k[i] /= sum;
        return k;
    }

    private static int glow(int c, int b, double k) {
        int screen = 255 - (255 - c) * (255 - b) / 255;
        return (int) (c + k * (screen - c));
    }

    private static int contrast(int c, double f) {
        return (int) ((c - 128) * f + 128);
    }

    private static double arg(Object[] args, int i) {
        return ((Number) args[i]).doubleValue();
    }

    /** Value at (x, y), coordinates held inside the image. */
    private static int at(int[] a, int w, int h, int x, int y) {
        return a[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
    }

    private static int lum(int c) {
        return (299 * R(c) + 587 * G(c) + 114 * B(c)) / 1000;
    }

    private static int R(int c) {
        return (c >> 16) & 255;
    }

    private static int G(int c) {
        return (c >> 8) & 255;
    }

    private static int B(int c) {
        return c & 255;
    }

    /** Pixel with the alpha of src and the given channels clamped to 0..255. */
    private static int argb(int src, int r, int g, int b) {
        return (src & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}

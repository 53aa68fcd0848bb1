/*
 * Stand-in: the native face engine of com.gardanex (FaceCoreHelper, a JNI library that can't be
 * had here), with only the static members HWFaceLib calls. Plain Java computing from the grey
 * levels it is given (one byte per pixel, row by row):
 * - detection: the background is the median grey of the picture's border; the face box is where
 *   the rows and columns hold pixels that differ from it by more than 40; at most one face per
 *   picture, none when that box is small. The eyes are the centres of the darkest pixels in the
 *   upper left and upper right parts of the box.
 * - feature: the face box placed by the eyes (eye line at 2/5 of its height), sampled to 32 x 32
 *   mean grey levels, normalised for brightness and contrast: 1024 bytes.
 * - comparison: the L1 distance of the 32 x 32 levels, and the one of their 8 x 8 block means, each
 *   scaled to 400 x the mean difference; HWFaceLib sums both (at most 3800 = same person).
 * - clustering: features at most the class threshold apart are joined (single linkage); a feature
 *   left alone joins its nearest class when within the second threshold.
 */
package com.gardanex.faceRec;

public class FaceCoreHelper {

    private static final int SIDE = 32;
    private static final int BLOCK = 4;
    private static final int FEATURE_SIZE = SIDE * SIDE;
    private static final int DIFF = 40;
    /** Score per grey level of mean difference: alike faces differ by less than about 4 levels. */
    private static final int SCALE = 400;

    public static int HwInitFace() {
        return 1;
    }

    public static int HwReleaseFace() {
        return 1;
    }

    /** Speed/precision setting of the locator; this stand-in has a single mode. */
    public static int HwSetScale(int speed, int precision) {
        return 1;
    }

    public static int HwGetFeatureSize(int[] size) {
        size[0] = FEATURE_SIZE;
        return 1;
    }

    /**
     * facePos per face: left, top, right, bottom, and the share (%) of face pixels in the box.
     * eyePos per face: left eye x, y, right eye x, y, and the box's width and height.
     * num: the capacity in, the number of faces found out.
     */
    public static int HwDetectMultiFaceAndEyeEx(byte[] gray, int w, int h, int[] facePos, int[] eyePos, int[] num) {
        int found = 0;
        int bg = borderMedian(gray, w, h);
        int[] rows = new int[h];
        int[] cols = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs((gray[y * w + x] & 0xff) - bg) > DIFF) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int top = first(rows, Math.max(2, w / 50));
        int bottom = last(rows, Math.max(2, w / 50));
        int left = first(cols, Math.max(2, h / 50));
        int right = last(cols, Math.max(2, h / 50));
        int minSide = Math.max(16, Math.min(w, h) / 20);
        if (num[0] > 0 && top >= 0 && left >= 0 && bottom - top >= minSide && right - left >= minSide) {
            int bw = right - left + 1;
            int bh = bottom - top + 1;
            int inside = 0;
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    if (Math.abs((gray[y * w + x] & 0xff) - bg) > DIFF) {
                        inside++;
                    }
                }
            }
            int mid = left + bw / 2;
            int bandTop = top + bh / 5;
            int bandBottom = top + bh * 11 / 20;
            int[] le = darkest(gray, w, left + bw / 10, bandTop, mid, bandBottom);
            int[] re = darkest(gray, w, mid, bandTop, right - bw / 10, bandBottom);
            facePos[0] = left;
            facePos[1] = top;
            facePos[2] = right;
            facePos[3] = bottom;
            facePos[4] = inside * 100 / (bw * bh);
            eyePos[0] = le[0];
            eyePos[1] = le[1];
            eyePos[2] = re[0];
            eyePos[3] = re[1];
            eyePos[4] = bw;
            eyePos[5] = bh;
            found = 1;
        }
        num[0] = found;
        return 1;
    }

    /** The feature of the face the 6 eye values of HwDetectMultiFaceAndEyeEx describe. */
    public static int HwGetFaceFeatureEx(byte[] gray, int w, int h, int[] eye, byte[] feature) {
        int fw = eye[4];
        int fh = eye[5];
        if (fw <= 0 || fh <= 0 || feature.length < FEATURE_SIZE) {
            return 0;
        }
        double left = (eye[0] + eye[2]) / 2.0 - fw / 2.0;
        double top = (eye[1] + eye[3]) / 2.0 - fh * 0.4;
        double[] v = new double[FEATURE_SIZE];
        double sum = 0;
        for (int j = 0; j < SIDE; j++) {
            int y0 = clamp((int) (top + fh * j / (double) SIDE), h);
            int y1 = Math.max(y0 + 1, clamp((int) (top + fh * (j + 1) / (double) SIDE), h));
            for (int i = 0; i < SIDE; i++) {
                int x0 = clamp((int) (left + fw * i / (double) SIDE), w);
                int x1 = Math.max(x0 + 1, clamp((int) (left + fw * (i + 1) / (double) SIDE), w));
                long s = 0;
                int n = 0;
                for (int y = y0; y < y1 && y < h; y++) {
                    for (int x = x0; x < x1 && x < w; x++) {
                        s += gray[y * w + x] & 0xff;
                        n++;
                    }
                }
                v[j * SIDE + i] = n == 0 ? 0 : (double) s / n;
                sum += v[j * SIDE + i];
            }
        }
        double mean = sum / FEATURE_SIZE;
        double var = 0;
        for (double x : v) {
            var += (x - mean) * (x - mean);
        }
        double std = Math.max(1, Math.sqrt(var / FEATURE_SIZE));
        for (int k = 0; k < FEATURE_SIZE; k++) {
            long n = Math.round(128 + (v[k] - mean) * 40 / std);
            feature[k] = (byte) Math.max(0, Math.min(255, n));
        }
        return 1;
    }

    /** 400 x the mean difference of the 32 x 32 levels. */
    public static int HwCompareFeature(byte[] a, byte[] b, int[] score) {
        score[0] = fine(a, 0, b, 0);
        return 1;
    }

    /** 400 x the mean difference of the 8 x 8 block means. */
    public static int HwCompareSecondFeature(byte[] a, byte[] b, int[] score) {
        score[0] = coarse(a, 0, b, 0);
        return 1;
    }

    /**
     * Groups count features of size bytes each (packed in features): class[i] gets feature i's
     * class, numClass[0] the number of classes.
     */
    public static int HwClusterTemplet(byte[] features, int size, int count, short joinTh, short classTh,
            short[] cls, int[] numClass) {
        int[] parent = new int[count];
        for (int i = 0; i < count; i++) {
            parent[i] = i;
        }
        int[][] d = new int[count][count];
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                d[i][j] = d[j][i] = fine(features, i * size, features, j * size)
                        + coarse(features, i * size, features, j * size);
                if (d[i][j] <= classTh) {
                    parent[root(parent, i)] = root(parent, j);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            boolean alone = true;
            for (int j = 0; j < count && alone; j++) {
                alone = j == i || root(parent, j) != root(parent, i);
            }
            int nearest = -1;
            for (int j = 0; alone && j < count; j++) {
                if (j != i && d[i][j] <= joinTh && (nearest < 0 || d[i][j] < d[i][nearest])) {
                    nearest = j;
                }
            }
            if (nearest >= 0) {
                parent[root(parent, i)] = root(parent, nearest);
            }
        }
        int[] label = new int[count];
        java.util.Arrays.fill(label, -1);
        int classes = 0;
        for (int i = 0; i < count; i++) {
            int r = root(parent, i);
            if (label[r] < 0) {
                label[r] = classes++;
            }
            cls[i] = (short) label[r];
        }
        numClass[0] = classes;
        return 1;
    }

    private static int fine(byte[] a, int offA, byte[] b, int offB) {
        long sum = 0;
        for (int k = 0; k < FEATURE_SIZE; k++) {
            sum += Math.abs((a[offA + k] & 0xff) - (b[offB + k] & 0xff));
        }
        return (int) (sum * SCALE / FEATURE_SIZE);
    }

    private static int coarse(byte[] a, int offA, byte[] b, int offB) {
        int side = SIDE / BLOCK;
        long sum = 0;
        for (int by = 0; by < side; by++) {
            for (int bx = 0; bx < side; bx++) {
                int sa = 0;
                int sb = 0;
                for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
                    for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
                        sa += a[offA + y * SIDE + x] & 0xff;
                        sb += b[offB + y * SIDE + x] & 0xff;
                    }
                }
                sum += Math.abs(sa - sb);
            }
        }
        return (int) (sum * SCALE / (BLOCK * BLOCK) / (side * side));
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static int borderMedian(byte[] gray, int w, int h) {
        int[] hist = new int[256];
        int n = 0;
        for (int x = 0; x < w; x++) {
            hist[gray[x] & 0xff]++;
            hist[gray[(h - 1) * w + x] & 0xff]++;
            n += 2;
        }
        for (int y = 0; y < h; y++) {
            hist[gray[y * w] & 0xff]++;
            hist[gray[y * w + w - 1] & 0xff]++;
            n += 2;
        }
        int seen = 0;
        for (int g = 0; g < 256; g++) {
            seen += hist[g];
            if (seen * 2 >= n) {
                return g;
            }
        }
        return 0;
    }

    /** The centre {x, y} of the pixels at most 20 above the darkest one in the rectangle. */
    private static int[] darkest(byte[] gray, int w, int x0, int y0, int x1, int y1) {
        int min = 255;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                min = Math.min(min, gray[y * w + x] & 0xff);
            }
        }
        long sx = 0;
        long sy = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((gray[y * w + x] & 0xff) <= min + 20) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        return n == 0 ? new int[] {(x0 + x1) / 2, (y0 + y1) / 2} : new int[] {(int) (sx / n), (int) (sy / n)};
    }

    private static int first(int[] counts, int min) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= min) {
                return i;
            }
        }
        return -1;
    }

    private static int last(int[] counts, int min) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= min) {
                return i;
            }
        }
        return -1;
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max - 1, v));
    }
}

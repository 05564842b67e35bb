// Stand-in for the content service's media (the service can't be reached here): made-up video bytes and one placeholder PNG.
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {

    private Media() {
    }

    /**
     * The bytes of a video file: the same for the same vf_idx and size. An MP4 'ftyp' box, then an
     * 'mdat' box holding a pseudo-random pattern seeded from vf_idx.
     */
    static byte[] videoBytes(String vfIdx, long size) {
        byte[] out = new byte[(int) size];
        byte[] head = new byte[32];
        putInt(head, 0, 24);
        putAscii(head, 4, "ftypisom");
        putInt(head, 12, 0x200);
        putAscii(head, 16, "isommp41");
        putInt(head, 24, (int) Math.max(0, size - 24));
        putAscii(head, 28, "mdat");
        System.arraycopy(head, 0, out, 0, (int) Math.min(head.length, size));

        int x = vfIdx.hashCode() ^ 0x9E3779B9;
        if (x == 0) {
            x = 1;
        }
        for (int i = head.length; i < out.length; i++) {
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            out[i] = (byte) x;
        }
        return out;
    }

    /** A plain square PNG of one colour. */
    static byte[] placeholderPng() {
        int side = 64;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < side; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < side; x++) {
                    raw.write(0x5B);
                    raw.write(0x7D);
                    raw.write(0xA6);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                raw.writeTo(z);
            }

            byte[] ihdr = new byte[13];
            putInt(ihdr, 0, side);
            putInt(ihdr, 4, side);
            ihdr[8] = 8; // bit depth
            ihdr[9] = 2; // colour type: RGB

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ihdr);
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        png.write(len);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        putInt(crcBytes, 0, (int) crc.getValue());
        png.write(crcBytes);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void putAscii(byte[] b, int at, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, at, bytes.length);
    }
}

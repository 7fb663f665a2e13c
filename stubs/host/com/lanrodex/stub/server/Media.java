package com.lanrodex.stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stands in for the media files of the music host: the album art and artist images (a small
 * generated PNG per id) and the track audio (a short generated WAV per id).
 */
final class Media {

    private static final int SAMPLE_RATE = 8000;

    private Media() {
    }

    /**
     * A width x height RGB PNG whose colours and stripes follow the key, so every id gets its
     * own picture.
     */
    static byte[] png(String key, int width, int height) {
        int hash = key.hashCode();
        int[] fg = {hash & 0xff, (hash >> 8) & 0xff, (hash >> 16) & 0xff};
        int[] bg = {255 - fg[0], 255 - fg[1], 255 - fg[2]};
        int stripe = 4 + (hash >>> 24) % 12;
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            // filter type 0 (none) before each scanline
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                int[] c = ((x + y) / stripe) % 2 == 0 ? fg : bg;
                raw[i++] = (byte) c[0];
                raw[i++] = (byte) c[1];
                raw[i++] = (byte) c[2];
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished())
            idat.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteBuffer header = ByteBuffer.allocate(13);
        // 8-bit RGB, deflate, no interlace
        header.putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        ByteBuffer b = ByteBuffer.allocate(12 + data.length);
        b.putInt(data.length).put(name).put(data).putInt((int) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }

    /**
     * Two seconds of a 16-bit PCM mono tone at 8 kHz; the pitch follows the key.
     */
    static byte[] wav(String key) {
        double frequency = 220 + Math.abs(key.hashCode() % 24) * 20;
        int samples = SAMPLE_RATE * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int n = 0; n < samples; n++)
            b.putShort((short) (Math.sin(2 * Math.PI * frequency * n / SAMPLE_RATE) * 8000));
        return b.array();
    }
}

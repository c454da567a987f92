// Stand-in for Minecraft 1.20.1's chunk compression format of region files (intermediary net.minecraft.class_4486).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public final class class_4486 {
    public static final class_4486 GZIP = new class_4486(1);
    public static final class_4486 DEFLATE = new class_4486(2);
    public static final class_4486 UNCOMPRESSED = new class_4486(3);

    private final int id;

    private class_4486(int id) {
        this.id = id;
    }

    public static class_4486 method_21883(int id) {
        return switch (id) {
            case 1 -> GZIP;
            case 2 -> DEFLATE;
            case 3 -> UNCOMPRESSED;
            default -> null;
        };
    }

    public int getId() {
        return id;
    }

    public InputStream method_21885(InputStream input) throws IOException {
        return switch (id) {
            case 1 -> new GZIPInputStream(input);
            case 2 -> new InflaterInputStream(input);
            default -> input;
        };
    }

    public OutputStream wrapOutput(OutputStream output) throws IOException {
        return switch (id) {
            case 1 -> new GZIPOutputStream(output);
            case 2 -> new DeflaterOutputStream(output);
            default -> output;
        };
    }
}

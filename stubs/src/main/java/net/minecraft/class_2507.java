// Stand-in for Minecraft 1.20.1's NbtIo (intermediary net.minecraft.class_2507): named root compounds, plain or gzipped.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static class_2487 method_10625(DataInput input, class_2505 tracker) throws IOException {
        byte type = input.readByte();
        if (type == class_2520.END) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        class_2520 root = class_2520.read(type, input, 0, tracker);
        if (root instanceof class_2487 compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(class_2487 compound, DataOutput output) throws IOException {
        output.writeByte(class_2520.COMPOUND);
        output.writeUTF("");
        compound.write(output);
    }

    public static class_2487 readCompressed(InputStream stream) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return method_10625(input, new class_2505(Long.MAX_VALUE));
        }
    }

    public static void writeCompressed(class_2487 compound, OutputStream stream) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            write(compound, output);
        }
    }
}

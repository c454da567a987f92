// Stand-in for Minecraft 1.20.1's RepeatingAudioStream (intermediary net.minecraft.class_4856): restarts its decoder at the end.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class class_4856 implements class_4234 {
    private final class_4857 factory;
    private final InputStream input;
    private final byte[] data;
    private class_4234 delegate;

    public class_4856(class_4857 factory, InputStream input) throws IOException {
        this.factory = factory;
        this.data = input.readAllBytes();
        this.delegate = factory.create(new ByteArrayInputStream(data));
        this.input = input;
    }

    @Override
    public AudioFormat method_19719() {
        return delegate.method_19719();
    }

    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        ByteBuffer buffer = delegate.method_19720(size);
        if (!buffer.hasRemaining()) {
            delegate.close();
            delegate = factory.create(new ByteArrayInputStream(data));
            buffer = delegate.method_19720(size);
        }
        return buffer;
    }

    @Override
    public void close() throws IOException {
        delegate.close();
        input.close();
    }

    @FunctionalInterface
    public interface class_4857 {
        class_4234 create(InputStream input) throws IOException;
    }
}

// Stand-in for Minecraft 1.20.1's OggAudioStream (intermediary net.minecraft.class_4228): decodes Ogg Vorbis with LWJGL's stb_vorbis.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import javax.sound.sampled.AudioFormat;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;

public class class_4228 implements class_4234 {
    private final InputStream input;
    private final ByteBuffer data;
    private final int channels;
    private final int sampleRate;
    private final int frames;
    private long handle;

    public class_4228(InputStream input) throws IOException {
        // Reads the whole stream into memory and decodes from there, whereas Minecraft's
        // OggAudioStream feeds stb_vorbis piece by piece through its push-data interface.
        byte[] bytes = input.readAllBytes();
        data = ByteBuffer.allocateDirect(bytes.length);
        data.put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(data, error, null);
            if (handle == 0L) throw new IOException("Failed to read Ogg file, error " + error.get(0));
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            sampleRate = info.sample_rate();
            frames = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
        }
        this.input = input;
    }

    @Override
    public AudioFormat method_19719() {
        return new AudioFormat(sampleRate, 16, channels, true, false);
    }

    public double seconds() {
        return sampleRate <= 0 ? 0.0 : (double) frames / sampleRate;
    }

    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        if (handle == 0L) throw new IOException("Stream is closed");
        int shorts = Math.max(channels, size / 2 / channels * channels);
        ByteBuffer out = ByteBuffer.allocateDirect(shorts * 2).order(ByteOrder.nativeOrder());
        ShortBuffer pcm = out.asShortBuffer();
        while (pcm.hasRemaining()) {
            int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, pcm);
            if (frames <= 0) break;
            pcm.position(pcm.position() + frames * channels);
        }
        out.limit(pcm.position() * 2);
        return out;
    }

    @Override
    public void close() throws IOException {
        if (handle != 0L) STBVorbis.stb_vorbis_close(handle);
        handle = 0L;
        input.close();
    }
}

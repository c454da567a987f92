// Stand-in for Minecraft 1.20.1's Resource (intermediary net.minecraft.class_3298): a resource whose stream can be opened.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class class_3298 {
    private final URL url;

    public class_3298(URL url) {
        this.url = url;
    }

    public InputStream method_14482() throws IOException {
        return url.openStream();
    }
}

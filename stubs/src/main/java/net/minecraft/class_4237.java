// Stand-in for Minecraft 1.20.1's SoundLoader (intermediary net.minecraft.class_4237): opens sound files from the assets on the class path.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class class_4237 {
    public CompletableFuture<class_4234> method_19744(class_2960 id, boolean repeatInstantly) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                InputStream input = open(id);
                return repeatInstantly ? new class_4856(class_4228::new, input) : new class_4228(input);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, class_156.method_18349());
    }

    public InputStream open(class_2960 id) throws IOException {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        // Looks only on the class path, where Minecraft's loader opens the id through its resource
        // manager.
        InputStream input = class_4237.class.getClassLoader().getResourceAsStream(path);
        if (input == null) throw new FileNotFoundException(path);
        return input;
    }
}

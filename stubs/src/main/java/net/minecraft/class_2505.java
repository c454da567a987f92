// Stand-in for Minecraft 1.20.1's NbtTagSizeTracker (intermediary net.minecraft.class_2505): caps the bytes an NBT read may use.
package net.minecraft;

public class class_2505 {
    private final long maxBytes;
    private long allocatedBytes;

    public class_2505(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public void add(long bytes) {
        allocatedBytes += bytes;
        if (allocatedBytes > maxBytes)
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + allocatedBytes
                    + " bytes where max allowed: " + maxBytes);
    }

    public long getAllocatedBytes() {
        return allocatedBytes;
    }
}

// Stand-in for Minecraft 1.20.1's SoundCategory (intermediary net.minecraft.class_3419): the categories the mod plays in.
package net.minecraft;

public enum class_3419 {
    /**
     * Only three of the game's sound categories.
     */
    field_15250("master"),
    field_15254("neutral"),
    field_15256("ambient");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

    public String method_14840() {
        return name;
    }
}

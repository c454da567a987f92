// Stand-in for Minecraft 1.20.1's Perspective (intermediary net.minecraft.class_5498): the camera perspectives.
package net.minecraft;

public enum class_5498 {
    field_26664("first person"),
    field_26665("third person back"),
    field_26666("third person front");

    private final String description;

    class_5498(String description) {
        this.description = description;
    }

    public String describe() {
        return description;
    }
}

// Stand-in for Minecraft 1.20.1's SoundInstance (intermediary net.minecraft.class_1113): what the sound manager reads from a sound.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    class_1146 method_4783(class_1144 manager);

    class_1111 method_4776();

    class_3419 method_4774();

    boolean method_4786();

    boolean method_4787();

    float method_4781();

    float method_4782();

    double method_4784();

    double method_4779();

    double method_4778();

    class_1114 method_4777();

    default boolean method_4785() {
        return false;
    }

    enum class_1114 {
        field_5478,
        field_5476
    }
}

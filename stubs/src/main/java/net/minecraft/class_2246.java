// Stand-in for Minecraft 1.20.1's Blocks (intermediary net.minecraft.class_2246): a small set of real blocks registered
// under their minecraft ids. The intermediary-named fields are those the mod reads.
package net.minecraft;

public final class class_2246 {
    private static final class_2769<Integer> LEVEL = class_2769.ofInt("level", 0, 15);
    private static final class_2769<Boolean> SNOWY = class_2769.ofBoolean("snowy");
    private static final class_2769<Integer> AGE_15 = class_2769.ofInt("age", 0, 15);
    private static final class_2769<Integer> LAYERS = class_2769.ofInt("layers", 1, 8);
    private static final class_2769<Integer> DISTANCE = class_2769.ofInt("distance", 1, 7);
    private static final class_2769<Boolean> PERSISTENT = class_2769.ofBoolean("persistent");
    private static final class_2769<class_2350.class_2351> AXIS =
            class_2769.ofEnum("axis", class_2350.class_2351.class, class_2350.class_2351::getName);

    public static final class_2248 AIR = register("air", settings().air());
    public static final class_2248 STONE = register("stone", settings().mapColor(class_3620.STONE));
    public static final class_2248 GRANITE = register("granite", settings().mapColor(class_3620.DIRT));
    public static final class_2248 DIORITE = register("diorite", settings().mapColor(class_3620.WHITE));
    public static final class_2248 ANDESITE = register("andesite", settings().mapColor(class_3620.STONE));
    public static final class_2248 POLISHED_ANDESITE = register("polished_andesite", settings().mapColor(class_3620.STONE));
    public static final class_2248 DEEPSLATE = register("deepslate", settings().mapColor(class_3620.DEEPSLATE));
    public static final class_2248 GRASS_BLOCK = register("grass_block",
            settings().mapColor(class_3620.GRASS).property(SNOWY, false));
    public static final class_2248 DIRT = register("dirt", settings().mapColor(class_3620.DIRT));
    public static final class_2248 COARSE_DIRT = register("coarse_dirt", settings().mapColor(class_3620.DIRT));
    public static final class_2248 DIRT_PATH = register("dirt_path", settings().mapColor(class_3620.DIRT)
            .shape(state -> class_259.cuboid(0, 0, 0, 1, 15.0 / 16.0, 1)));
    public static final class_2248 COBBLESTONE = register("cobblestone", settings().mapColor(class_3620.STONE));
    public static final class_2248 SMOOTH_STONE = register("smooth_stone", settings().mapColor(class_3620.STONE));
    public static final class_2248 BEDROCK = register("bedrock", settings().mapColor(class_3620.STONE));
    public static final class_2248 SAND = register("sand", settings().mapColor(class_3620.SAND));
    public static final class_2248 GRAVEL = register("gravel", settings().mapColor(class_3620.STONE));
    /**
     * One map color for every axis, while in Minecraft an oak log's sides map in a different color
     * from its ends.
     */
    public static final class_2248 OAK_LOG = register("oak_log",
            settings().mapColor(class_3620.OAK).property(AXIS, class_2350.class_2351.field_11052));
    public static final class_2248 OAK_PLANKS = register("oak_planks", settings().mapColor(class_3620.OAK));
    /**
     * No waterlogged property, which Minecraft's leaves have.
     */
    public static final class_2248 OAK_LEAVES = register("oak_leaves", settings().mapColor(class_3620.FOLIAGE).nonOpaque()
            .property(DISTANCE, 7).property(PERSISTENT, false).tag(class_3481.field_15503));
    public static final class_2248 GLASS = register("glass", settings().nonOpaque());
    public static final class_2248 WHITE_WOOL = register("white_wool", settings().mapColor(class_3620.WHITE));
    public static final class_2248 GRAY_CONCRETE = register("gray_concrete", settings().mapColor(class_3620.GRAY));
    public static final class_2248 LIGHT_GRAY_CONCRETE = register("light_gray_concrete", settings().mapColor(class_3620.LIGHT_GRAY));
    public static final class_2248 BLACK_CONCRETE = register("black_concrete", settings().mapColor(class_3620.BLACK));
    public static final class_2248 GLOWSTONE = register("glowstone", settings().mapColor(class_3620.SAND).luminance(15));
    public static final class_2248 TORCH = register("torch", settings().noCollision().luminance(14));
    /**
     * No facing property, so the rod always has the upright shape, while Minecraft's end rod turns
     * with its facing.
     */
    public static final class_2248 END_ROD = register("end_rod", settings().luminance(14)
            .shape(state -> class_259.cuboid(6.0 / 16.0, 0, 6.0 / 16.0, 10.0 / 16.0, 1, 10.0 / 16.0)));
    public static final class_2248 GRASS = register("grass", settings().mapColor(class_3620.GRASS).noCollision());
    public static final class_2248 SNOW = register("snow", settings().mapColor(class_3620.WHITE).property(LAYERS, 1)
            .shape(state -> state.get(LAYERS) == 1 ? class_259.empty()
                    : class_259.cuboid(0, 0, 0, 1, (state.get(LAYERS) - 1) / 8.0, 1)));
    public static final class_2248 field_10382 = register("water",
            settings().mapColor(class_3620.WATER).fluid(new class_2960("water")).property(LEVEL, 0));
    public static final class_2248 LAVA = register("lava",
            settings().mapColor(class_3620.FIRE).fluid(new class_2960("lava")).luminance(15).property(LEVEL, 0));
    public static final class_2248 field_10092 = register("magma_block", settings().mapColor(class_3620.NETHER).luminance(3));
    public static final class_2248 field_10029 = register("cactus", settings().mapColor(class_3620.FOLIAGE).property(AGE_15, 0)
            .shape(state -> class_259.cuboid(1.0 / 16.0, 0, 1.0 / 16.0, 15.0 / 16.0, 15.0 / 16.0, 15.0 / 16.0)));

    private class_2246() {
    }

    // Called by the block registry before its first lookup, so that the fields above are registered.
    static void bootstrap() {
    }

    private static class_2248.Settings settings() {
        return class_2248.Settings.create();
    }

    private static class_2248 register(String id, class_2248.Settings settings) {
        return class_7923.field_41175.register(new class_2960(id), new class_2248(settings));
    }
}

// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit;

public enum Material {
    AIR(false), WATER(false), LAVA(false), STONE, DIRT, OAK_LOG,
    PAPER, BOOK, WRITABLE_BOOK, MAP, COMPASS, CLOCK, ARROW, BARRIER, HOPPER, COMPARATOR, NAME_TAG,
    ENDER_PEARL, ENDER_EYE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, BREAD, EXPERIENCE_BOTTLE, CHEST,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE,
    LIME_WOOL, GREEN_WOOL, RED_WOOL, YELLOW_WOOL, WHITE_WOOL;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() { return item; }
}

// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit;

public enum Material {
    WATER(false), LAVA(false),
    PAPER, WRITABLE_BOOK, MAP, COMPASS, ARROW, BARRIER, HOPPER, COMPARATOR, NAME_TAG, ENDER_PEARL, ENDER_EYE,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT,
    GRAY_STAINED_GLASS_PANE, LIME_WOOL, GREEN_WOOL, RED_WOOL, YELLOW_WOOL;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() { return item; }
}

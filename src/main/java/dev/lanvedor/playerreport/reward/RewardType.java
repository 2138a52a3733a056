package dev.lanvedor.playerreport.reward;

/**
 * A COMMAND reward is dispatched as the console with %player% filled in; an ITEM reward goes to the
 * reporter's inventory.
 */
public enum RewardType {
    COMMAND,
    ITEM
}

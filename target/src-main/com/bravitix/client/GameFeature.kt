package com.bravitix.client

// ── Feature flag toggles ──────────────────────────────────────────────────────

enum class GameFeature(val displayName: String, val description: String) {
    /**
     * Declaration order fixes ordinals and entries order; reordering changes anything keyed on
     * them.
     */
    VITALS("Vitals Bars", "Show PL/Ki/Fatigue progress bars"),
    COMBO("Combo History", "Show combo counter and break notifications"),
    OPPONENT_BAR("Opponent Bar", "Show opponent health bar"),
    QUICK_ACTIONS("Quick Actions", "Show fly/land/recall/etc buttons"),
    DEFAULT_CHANNELS("Default Channels", "Detect and log OOC/Chat/Quest/etc"),
    STATS_TAB("Stats Tab", "Show character statistics in drawer"),
    AFFECTS_TAB("Affects Tab", "Show active affects in drawer"),
    /**
     * The constant is named ROOM_TAB, but its text says it toggles the hotbar tab.
     */
    ROOM_TAB("Hotbar Tab", "Show the alias hotbar tab in the bottom bar"),
    DRAGONBALL_AUTO_WISH("Dragonball Auto-Wish", "Auto-wish when all 7 dragonballs collected"),
    FLAME_OVERLAY("Only For The Chosen", "Only the chosen will know. If the chosen don't like it, turn it off."),
    DPS_TRACKER("DPS Tracker", "Floating panel showing current and peak damage per second in combat")
}

package com.bravitix.client

enum class DragonballWish(val command: String, val displayName: String) {
    /**
     * DISABLED is the only entry with an empty command.
     */
    DISABLED("", "Disabled"),
    PL("pl", "PL (+50k)"),
    POWER("power", "Damroll (+1)"),
    AGILITY("agility", "Hitroll (+1)"),
    TOKEN("token", "Token"),
    STR("str", "Strength XP"),
    SPD("speed", "Speed XP"),
    INT("intel", "Intelligence XP"),
    WIS("wisdom", "Wisdom XP"),
}

package com.bravitix.client

/** Per-profile feature toggles, stored as a comma list of [GameFeature] names; all are on until saved. */
object FeatureStore {
    private fun key(charName: String, host: String, port: Int) = "features_${charName}_${host}_$port"

    fun load(charName: String, host: String, port: Int): Set<GameFeature> {
        val raw = Prefs.get().getString(key(charName, host, port), null) ?: return GameFeature.entries.toSet()
        return raw.split(",").mapNotNull { n -> GameFeature.entries.firstOrNull { it.name == n.trim() } }.toSet()
    }

    fun save(charName: String, host: String, port: Int, features: Set<GameFeature>) {
        Prefs.get().putString(key(charName, host, port), features.joinToString(",") { it.name })
    }
}

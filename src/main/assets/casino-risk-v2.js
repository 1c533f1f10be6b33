// STAND-IN for the game's casino-risk-v2.js (the game's own helper/casino script is not part of this project); GameplayHelperRuntime joins it.

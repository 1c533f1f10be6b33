// STAND-IN for the game's casino-auto-session-v3.js (the game's own helper/casino script is not part of this project); GameplayHelperRuntime joins it.

// STAND-IN for the game's helper-prompt.js (the game's own helper/casino script is not part of this project); GameplayHelperRuntime joins it.

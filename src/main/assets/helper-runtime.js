// STAND-IN for the game's helper-runtime.js (the game's own script is not part of this project).
// It only gives GameplayHelperRuntime the receiver it calls; no helper or casino engine runs.
globalThis.CKSessionHelpers = { receive() {} };

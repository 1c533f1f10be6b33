// STAND-IN for the game's native-visual-bridge.js (the bridge belongs to the game's visual page,
// which is not part of this project). SharedWorldPanel adds it as a document-start script; it does nothing.

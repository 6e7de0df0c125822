package com.brarenor.verbwheels.db

// The game's state; the billing part calls nothing of it
class GameStateModel

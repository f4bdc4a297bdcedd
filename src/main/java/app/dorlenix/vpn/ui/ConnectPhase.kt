package app.dorlenix.vpn.ui

/** The app's own part of a connect: choosing a server, then bringing one up. */
enum class ConnectPhase { IDLE, PROBING, CONNECTING }

package xyz.jaltadex.client

enum class VpnPhase { Disconnected, Connecting, Connected }

package dk.galbeno.app

/**
 * The screens of the app, in the order a user meets them.
 */
enum class Screen { CONNECT, LOGIN, PROFILES, HOME, PLAYER }

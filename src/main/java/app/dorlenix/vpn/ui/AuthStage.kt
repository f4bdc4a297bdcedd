/*
 * The steps of the sign-in screen that setStage and the auth actions move between.
 */
package app.dorlenix.vpn.ui

enum class AuthStage { LOGIN, REGISTER, REGISTER_CODE, RESET_REQUEST, RESET_CONFIRM }

/*
 * Defines a fixed set of four enum constants: Login, Register, Confirm and Home.
 */
package xyz.jaltadex.client

enum class Screen { Login, Register, Confirm, Home }

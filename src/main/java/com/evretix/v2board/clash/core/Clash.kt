/*
 * Names the core's two override slots: Persist (slot 0) is kept for the profile, Session (slot 1)
 * holds the current changes.
 */
package com.evretix.v2board.clash.core

object Clash {
    enum class OverrideSlot { Persist, Session }
}

/*
 * A profile: its id (the folder filesDir/imported/<uuid>), whether it is fetched from a URL or was
 * imported as a file, and its source link.
 */
package com.evretix.v2board.clash.service.model

import java.util.UUID

class Profile(val uuid: UUID, val type: Type, val source: String) {
    enum class Type { File, Url }
}

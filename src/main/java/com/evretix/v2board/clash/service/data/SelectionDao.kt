/*
 * Saves the node chosen in each group of a profile, in the "selections" preferences as one JSON
 * object per profile id, so a later start can patch the choices back into the core.
 */
package com.evretix.v2board.clash.service.data

import android.content.Context
import java.util.UUID
import org.json.JSONObject

class Selection(@JvmField val uuid: UUID, @JvmField val proxy: String, @JvmField val selected: String)

class SelectionDao(context: Context) {
    private val preferences = context.getSharedPreferences("selections", Context.MODE_PRIVATE)

    private fun saved(uuid: UUID) = JSONObject(preferences.getString(uuid.toString(), "{}")!!)

    @Suppress("RedundantSuspendModifier")
    suspend fun querySelections(uuid: UUID): List<Selection> =
        saved(uuid).let { saved -> saved.keys().asSequence().map { Selection(uuid, it, saved.getString(it)) }.toList() }

    fun setSelected(selection: Selection) {
        val saved = saved(selection.uuid).put(selection.proxy, selection.selected)
        preferences.edit().putString(selection.uuid.toString(), saved.toString()).apply()
    }
}

/*
 * Gives any Context one preferences DataStore file, "owntv_favorite_folders", which holds every
 * profile's folder list.
 */
@file:JvmName("FavoriteFolderStoreKt")

package tv.own.owntv.core.customize

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.folderStore: DataStore<Preferences> by preferencesDataStore(name = "owntv_favorite_folders")

/*
 * Abstract Room database class with an empty companion object.
 */
package com.veltadex.juvenile.data.database

import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {

    companion object
}

// Stand-in for Firebase Realtime Database, which no registry here serves: an in-memory tree,
// empty at start, that stores values, reads them back as the asked class and tells value
// listeners of their node's data when added and after each change (posted to the main looper).
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson

class FirebaseDatabase private constructor() {
    internal val root = mutableMapOf<String, Any?>()
    internal val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun write(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[key] as? MutableMap<String, Any?> ?: mutableMapOf<String, Any?>().also { node[key] = it }
        }
        node[path.last()] = value
        listeners.filter { (at, _) -> at.take(path.size) == path.take(at.size) }
            .forEach { (at, listener) -> notify(at, listener) }
    }

    internal fun notify(path: List<String>, listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(read(path))) }
    }

    companion object {
        private val instance = FirebaseDatabase()
        internal val gson = Gson()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun child(path: String) = DatabaseReference(database, this.path + path.split('/').filter { it.isNotEmpty() })

    /** Stores the value as a tree of maps, as the database would keep its JSON. */
    fun setValue(value: Any?) {
        val json = FirebaseDatabase.gson.toJsonTree(value)
        database.write(path, if (json.isJsonNull) null else FirebaseDatabase.gson.fromJson(json, Any::class.java))
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listeners.add(path to listener)
        database.notify(path, listener)
        return listener
    }
}

class DataSnapshot internal constructor(private val value: Any?) {
    fun exists() = value != null

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.values?.map { DataSnapshot(it) } ?: emptyList()

    fun <T> getValue(valueType: Class<T>): T? =
        FirebaseDatabase.gson.run { fromJson(toJsonTree(value), valueType) }
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError

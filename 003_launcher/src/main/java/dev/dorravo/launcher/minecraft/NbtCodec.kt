/*
 * Reads and writes GZIP-compressed NBT trees whose root is an unnamed compound, mapping tags onto
 * Kotlin values: Byte, String, List and nested Compound. readNbt skips the root tag byte and name
 * without checking them, then readCompound reads named tags until an end tag and recurses through
 * readList for lists. writeNbt mirrors this by writing tag 10 and an empty name before
 * writeCompound. Any other tag type or value type fails through error() with an
 * IllegalStateException.
 */
package dev.dorravo.launcher.minecraft

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Minimal NBT (Named Binary Tag) codec for GZIP-compressed NBT compound trees.
 *
 * Supports primitive tags (byte, string), list tags, and nested compounds:
 * compound, list, string, byte, end.
 */
object NbtCodec {

    data class Compound(val entries: Map<String, Any>) {
        fun getString(key: String): String? = entries[key] as? String
        /**
         * The cast checks only that the entry is a List; element types are not checked, so a list
         * of strings or bytes is returned here too.
         */
        @Suppress("UNCHECKED_CAST")
        fun getList(key: String): List<Compound>? = entries[key] as? List<Compound>
    }

    fun readNbt(bytes: ByteArray): Compound {
        GZIPInputStream(bytes.inputStream()).use { gis ->
            DataInputStream(gis).use { dis ->
                dis.readByte() // root TAG_COMPOUND
                dis.readUTF()  // root name
                return readCompound(dis)
            }
        }
    }

    fun writeNbt(compound: Compound): ByteArray {
        val baos = ByteArrayOutputStream()
        GZIPOutputStream(baos).use { gos ->
            DataOutputStream(gos).use { dos ->
                dos.writeByte(10) // root TAG_COMPOUND
                dos.writeUTF("")  // root name
                writeCompound(dos, compound)
            }
        }
        // The bytes are taken only after use has closed the GZIP stream, which is when its trailer
        // is written.
        return baos.toByteArray()
    }

    private fun readCompound(dis: DataInputStream): Compound {
        val entries = linkedMapOf<String, Any>()
        while (true) {
            val tagType = dis.readByte()
            // A zero tag ends this compound, so a nested readCompound returns to its caller and
            // parsing resumes after the nested tags.
            if (tagType.toInt() == 0) break // TAG_END
            val name = dis.readUTF()
            val value: Any = when (tagType.toInt()) {
                1 -> dis.readByte()               // TAG_BYTE
                8 -> dis.readUTF()                 // TAG_STRING
                9 -> readList(dis)                 // TAG_LIST
                10 -> readCompound(dis)            // TAG_COMPOUND
                else -> error("Unsupported NBT tag type $tagType")
            }
            // A repeated name replaces the earlier value, while linkedMapOf keeps first-insertion
            // order for writing back.
            entries[name] = value
        }
        return Compound(entries)
    }

    private fun readList(dis: DataInputStream): List<Any> {
        val elemType = dis.readByte()
        val count = dis.readInt()
        return buildList<Any>(count) {
            repeat(count) {
                add(
                    when (elemType.toInt()) {
                        1 -> dis.readByte()     // TAG_BYTE
                        8 -> dis.readUTF()      // TAG_STRING
                        10 -> readCompound(dis) // TAG_COMPOUND
                        else -> error("Unsupported list element type $elemType")
                    }
                )
            }
        }
    }

    private fun writeCompound(dos: DataOutputStream, compound: Compound) {
        for ((name, value) in compound.entries) {
            when (value) {
                is Byte -> {
                    dos.writeByte(1) // TAG_BYTE
                    dos.writeUTF(name)
                    dos.writeByte(value.toInt())
                }
                is String -> {
                    dos.writeByte(8) // TAG_STRING
                    dos.writeUTF(name)
                    dos.writeUTF(value)
                }
                is List<*> -> {
                    // The element tag comes from the first item only, so later items of another
                    // type fail their cast below; an empty list is written as a compound list with
                    // count 0.
                    val listType = when (value.firstOrNull()) {
                        is Compound -> 10
                        is String -> 8
                        is Byte -> 1
                        null -> 10
                        else -> error("Unsupported list value type")
                    }
                    dos.writeByte(9) // TAG_LIST
                    dos.writeUTF(name)
                    dos.writeByte(listType)
                    dos.writeInt(value.size)
                    for (item in value) {
                        when (listType) {
                            1 -> dos.writeByte((item as Byte).toInt())
                            8 -> dos.writeUTF(item as String)
                            10 -> writeCompound(dos, item as Compound)
                        }
                    }
                }
                is Compound -> {
                    dos.writeByte(10) // TAG_COMPOUND
                    dos.writeUTF(name)
                    writeCompound(dos, value)
                }
                else -> error("Unsupported NBT value type: ${value::class}")
            }
        }
        // Every compound, the root included, is closed with an end tag, which the loop in
        // readCompound needs to stop.
        dos.writeByte(0) // TAG_END
    }
}

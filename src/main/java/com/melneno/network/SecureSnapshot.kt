/*
 * Stores one JSON object in the app's private files, encrypted with AES-GCM under a key kept in
 * the app's private preferences. read returns null when nothing is stored or it can't be
 * decrypted.
 */
package com.melneno.network

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Each name maps to one file, "<name>.snapshot", in the files directory, while every instance and
 * name shares the one key from key(). save encrypts the JSON text with a fresh 12-byte IV and
 * writes the IV followed by the ciphertext; read splits them apart in the same layout.
 */
class SecureSnapshot(private val context: Context, private val name: String = "snapshot") {
    private val file get() = File(context.filesDir, "$name.snapshot")

    /**
     * Synchronized on the class so that two first calls can't each generate and store a different
     * key; the first call creates a 256-bit key and later calls decode the stored one.
     */
    private fun key(): SecretKey = synchronized(SecureSnapshot::class.java) {
        val preferences = context.getSharedPreferences("secure-snapshot", Context.MODE_PRIVATE)
        val stored = preferences.getString("key", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        if (stored != null) return SecretKeySpec(stored, "AES")
        KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
            preferences.edit().putString("key", Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
        }
    }

    fun read(): JSONObject? = try {
        val bytes = file.readBytes()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV and the rest is ciphertext with its 128-bit tag; a missing
        // file, a short file, another key or changed bytes all end in the catch.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
        JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
    } catch (_: Exception) {
        null
    }

    fun save(value: JSONObject) {
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        // Written to a temporary file in the same directory and then renamed over the target, so a
        // failed write leaves the previous snapshot readable.
        val temporary = File.createTempFile(".$name-", ".part", context.filesDir)
        temporary.writeBytes(iv + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8)))
        check(temporary.renameTo(file)) { "Не удалось сохранить данные" }
    }

    fun clear() {
        file.delete()
    }
}

package org.obvivio.field.data

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// AES-GCM bound to the caller's associated data, so a value decrypts only under the name it was stored for.
// The key is made once per install and kept in app-private storage that is excluded from backups.
class LocalVault(context: Context) {
    private val keyFile = File(context.noBackupFilesDir, "field-vault.key")

    fun encrypt(plain: String, aad: String): String {
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad.toByteArray())
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    fun decrypt(cipherText: String, aad: String): String {
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        require(bytes.size > 12) { "The stored value is damaged." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
        cipher.updateAAD(aad.toByteArray())
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    private fun key(): SecretKey = synchronized(lock) {
        if (!keyFile.exists()) {
            val fresh = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            val temp = File(keyFile.parentFile, "${keyFile.name}.tmp")
            temp.writeBytes(fresh.encoded)
            check(temp.renameTo(keyFile))
        }
        SecretKeySpec(keyFile.readBytes(), "AES")
    }

    companion object { private val lock = Object() }
}

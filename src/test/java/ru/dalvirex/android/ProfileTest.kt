/*
 * Tests the profile screen: changing the display name and picking, uploading and deleting an
 * avatar. ImageProvider plays the document picker's side, reporting the type and size encoded in a
 * content URI's path and serving a small PNG for any URI. pick clicks the picker button, checks
 * that an open-document request was started and returns such a URI as its result. The avatar
 * checks then look for decoded bitmaps on screen and compare bytes stored on the server.
 */
package ru.dalvirex.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The picker's side: content://ru.dalvirex.android.test.images/<type>/<subtype>/<size> has that type and size. */
class ImageProvider : ContentProvider() {
    /**
     * No setup is needed; returning true reports the provider as loaded.
     */
    override fun onCreate() = true
    /**
     * The first two path segments form the MIME type: image/png/100 reports image/png.
     */
    override fun getType(uri: Uri) = uri.pathSegments.take(2).joinToString("/")
    /**
     * One row holding only the size column, taken from the last path segment: image/png/100
     * reports 100 bytes, whatever the file really holds.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment!!.toLong())) }
    /**
     * Every URI opens the same PNG, written to a new temp file, regardless of the size the URI
     * claims.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("avatar", ".png").apply { writeBytes(PNG) }, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Only reads are served; insert, update and delete all throw.
     */
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()

    companion object {
        // An 8×8 RGB image with every pixel zero, encoded once as PNG; uploadAvatar compares the
        // server's copy with these bytes.
        val PNG: ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    private val tag = UUID.randomUUID().toString().take(8)
    private val ann = Host.register("Аня $tag")
    private val bob = Host.register("Боря $tag")

    /**
     * The chat gives Ann's list a row with Bob's name, which signedIn waits for before the profile
     * is opened.
     */
    private fun profile(): MainActivity {
        Host.directChat(ann, bob)
        return Host.signedIn(ann, "Боря $tag").also { Host.click(it, "Профиль") }
    }

    private fun pick(activity: MainActivity, path: String) {
        // Registers the provider under the authority the URIs use, so the content resolver can
        // reach it.
        Robolectric.setupContentProvider(ImageProvider::class.java, "ru.dalvirex.android.test.images")
        Host.click(activity, "Выбрать изображение")
        // The button must have started an ACTION_OPEN_DOCUMENT request; its result is then fed
        // back as if the user chose the given URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://ru.dalvirex.android.test.images/$path")))
    }

    /**
     * Bob searches for Ann, so the reply shows what other users see of her profile.
     */
    private fun annOnServer() = Host.api.searchUsers(Host.bearer(bob), "Аня $tag").execute().body()!!.single()

    @Test
    fun saveName() {
        val activity = profile()
        Host.type(activity, "Отображаемое имя", "  "); Host.click(activity, "Сохранить имя"); Host.settle()
        // A name of only spaces is refused locally with a toast.
        assertEquals("Введите имя", Host.toast())
        Host.type(activity, "Отображаемое имя", "Анна $tag"); Host.click(activity, "Сохранить имя")
        Host.idleUntil { Host.toast() == "Имя сохранено" }
        // Bob's list shows the new name, so the server stored it.
        Host.signedIn(bob, "Анна $tag")
    }

    @Test
    fun pickAvatar() {
        val activity = profile()
        // A GIF is refused by type. A PNG of 2,097,153 bytes, one over 2 × 1024 × 1024, is refused
        // by size and upload stays disabled. Exactly 2,097,152 bytes is accepted and enables
        // upload.
        pick(activity, "image/gif/100")
        assertEquals("Поддерживаются JPEG, PNG и WebP", Host.toast())
        pick(activity, "image/png/${2 * 1024 * 1024 + 1}")
        assertEquals("Файл должен быть не больше 2 МиБ", Host.toast())
        assertFalse(Host.view(activity, "Загрузить аватар").isEnabled)
        pick(activity, "image/png/${2 * 1024 * 1024}")
        assertTrue(Host.view(activity, "Загрузить аватар").isEnabled)
        assertTrue("Изображение готово к загрузке" in Host.texts(activity))
    }

    @Test
    fun uploadAvatar() {
        val activity = profile()
        // The claimed size equals the real file size, so the picked image passes both checks.
        pick(activity, "image/png/${ImageProvider.PNG.size}")
        Host.click(activity, "Загрузить аватар")
        Host.idleUntil { "Аватар сохранён" in Host.texts(activity) }
        // avatarUrl is a path joined onto the server address; the stored bytes must equal the
        // uploaded PNG exactly.
        assertArrayEquals(ImageProvider.PNG, URL(MainActivity.server + annOnServer().avatarUrl).readBytes())

        val other = Host.signedIn(bob, "Аня $tag")
        // Bob's list must show Ann's avatar as a decoded bitmap.
        Host.idleUntil { Host.views(other).filterIsInstance<ImageView>().any { it.drawable is BitmapDrawable } }
    }

    @Test
    fun deleteAvatar() {
        // Uploaded through the API first, so the profile opens with an avatar already set.
        Host.api.uploadAvatar(Host.bearer(ann), MultipartBody.Part.createFormData("file", "avatar.png", RequestBody.create(MediaType.parse("image/png"), ImageProvider.PNG))).execute()
        val activity = profile()
        // The loop waits until the existing avatar has been loaded into the preview.
        Host.idleUntil { activity.avatarPreview!!.drawable is BitmapDrawable }
        Host.click(activity, "Удалить аватар")
        Host.idleUntil { Host.toast() == "Аватар удалён" }
        // Deleting clears avatarUrl on the server and puts the gallery icon back into the preview.
        assertNull(annOnServer().avatarUrl)
        assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(activity.avatarPreview!!.drawable).createdFromResId)
    }
}

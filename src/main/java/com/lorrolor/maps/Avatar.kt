package com.lorrolor.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.Executors
import okhttp3.Request

/** Le foto delle persone: prese dal loro indirizzo, tenute in memoria e disegnate tonde. */
object Avatar {
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val prese = LruCache<String, Bitmap>(32)

    /**
     * La foto all'indirizzo [url], ridotta al [lato] dato, presa in sottofondo e consegnata sul
     * thread principale. Senza foto, o se la rete fallisce, [quandoArriva] non viene chiamata.
     */
    fun chiedi(context: Context, url: String, lato: Int, quandoArriva: (Bitmap) -> Unit) {
        if (url.isBlank()) return
        val chiave = "$lato $url"
        prese.get(chiave)?.let { quandoArriva(it); return }
        io.execute {
            val foto = runCatching {
                Api.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) null
                    else r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull() ?: return@execute
            // Il lato più corto diventa [lato]: in memoria non restano foto intere.
            val scala = lato.toFloat() / minOf(foto.width, foto.height)
            val ridotta = if (scala >= 1f) foto
            else Bitmap.createScaledBitmap(foto, (foto.width * scala).toInt().coerceAtLeast(1), (foto.height * scala).toInt().coerceAtLeast(1), true)
            prese.put(chiave, ridotta)
            main.post { quandoArriva(ridotta) }
        }
    }

    /** La foto ritagliata in un cerchio di diametro [lato]. */
    fun tonda(immagine: Bitmap, lato: Int): Bitmap {
        val tonda = Bitmap.createBitmap(lato, lato, Bitmap.Config.ARGB_8888)
        val tela = Canvas(tonda)
        val pennello = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        tela.drawCircle(lato / 2f, lato / 2f, lato / 2f, pennello)
        pennello.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Il quadrato centrale della foto.
        val l = minOf(immagine.width, immagine.height)
        val x = (immagine.width - l) / 2
        val y = (immagine.height - l) / 2
        tela.drawBitmap(immagine, Rect(x, y, x + l, y + l), Rect(0, 0, lato, lato), pennello)
        return tonda
    }

    /** Il segnaposto: la foto tonda in un cerchio del [colore] dato, con la punta in basso. */
    fun segnaposto(immagine: Bitmap, lato: Int, colore: Int): Bitmap {
        val punta = lato / 5
        val bordo = (lato / 16).coerceAtLeast(2)
        val pin = Bitmap.createBitmap(lato, lato + punta, Bitmap.Config.ARGB_8888)
        val tela = Canvas(pin)
        val pennello = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colore }
        tela.drawCircle(lato / 2f, lato / 2f, lato / 2f, pennello)
        tela.drawPath(Path().apply {
            moveTo(lato * 0.3f, lato * 0.85f)
            lineTo(lato / 2f, (lato + punta).toFloat())
            lineTo(lato * 0.7f, lato * 0.85f)
            close()
        }, pennello)
        tela.drawBitmap(tonda(immagine, lato - 2 * bordo), bordo.toFloat(), bordo.toFloat(), null)
        return pin
    }

    /** Il colore del bordo: verde se il telefono è in linea, grigio se no. */
    fun colore(online: Boolean): Int = if (online) Color.rgb(34, 197, 94) else Color.rgb(148, 163, 184)

    /** Quello che mostra una scheda: la foto tonda. */
    fun metti(context: Context, immagine: Bitmap, nome: String, email: String, lato: Int): Drawable =
        BitmapDrawable(context.resources, tonda(immagine, lato))
}

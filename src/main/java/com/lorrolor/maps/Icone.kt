/*
 * Renders glyphs from a font bundled in the app's assets into square bitmaps, and builds
 * icon-decorated buttons and menu dialogs from them. Every icon goes through drawable, which loads
 * the typeface once through carattere, draws the code point centred in a bitmap and caches the
 * result by glyph, colour and size. mettiSu and mettiSopra size the icon from a button's text.
 * menu builds the row views that mostra and mostraGruppi place in an AlertDialog, with a header
 * from titoloConChiusura and a background from arrotonda. gruppiAperti lives in the object, so the
 * set of expanded groups carries over from one mostraGruppi dialog to the next.
 */
package com.lorrolor.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils

/**
 * Icone dell'app, disegnate con il font Font Awesome incluso negli assetti.
 */
object Icone {
    /**
     * Stays null until the first carattere call and is then reused for every glyph; if the asset
     * fails to load, the stored fallback is kept and loading is not retried.
     */
    private var carattere: Typeface? = null

    /** I punti di codice dei glifi nel font. */
    const val PERSONA = 0xF2BB
    const val MATITA = 0xF304
    const val MESSAGGIO = 0xF075
    const val INQUADRA = 0xF065
    const val SCOLLEGA = 0xF127
    const val VAI = 0xF124
    const val DIAGNOSTICA = 0xF0F1
    const val SUONA = 0xF0F3
    const val MICROFONO = 0xF130

    const val VIBRA = 0xF3CD
    const val CASA = 0xF015
    const val OROLOGIO = 0xF017
    const val DIARIO = 0xF02D
    const val IMPOSTAZIONI = 0xF013

    const val SEGUI = 0xF05B
    const val SMETTI = 0xF05E
    const val INDIETRO = 0xF060
    const val SU = 0xF077
    const val GIU = 0xF078
    const val VEDE_TUTTI = 0xF06E
    const val MAPPA = 0xF5A0
    const val CHIUDI = 0xF00D

    const val CHIAVE = 0xF084
    const val BATTERIA = 0xF240
    const val AUTOVELOX = 0xF083
    const val STATISTICHE = 0xF080
    const val PERSONE = 0xF0C0
    const val MENU = 0xF0C9
    const val PANNELLO = 0xF0DB
    const val NAVIGA = 0xF5EB

    const val NON_SUONARE = 0xF1F6
    const val LUOGHI = 0xF3C5
    const val PERCORSO = 0xF4D7
    const val CESTINO = 0xF1F8
    const val PROVA = 0xF0C3
    const val GUIDA = 0xF1B9
    const val AMMINISTRATORE = 0xF005
    const val AIUTO = 0xF071

    const val TOGLI_PERSONA = 0xF503
    const val SEGUITO = 0xF554
    const val CAPO = 0xF11E

    /**
     * The default LruCache sizeOf counts entries, so at most 64 bitmaps are kept and the least
     * recently used is evicted first. Every BitmapDrawable returned for one key wraps the same
     * Bitmap instance.
     */
    private val disegnate = LruCache<String, Bitmap>(64)

    /**
     * Returns the cached typeface if there is one, otherwise loads it from assets and stores it
     * before returning.
     */
    private fun carattere(context: Context): Typeface {
        this.carattere?.let { return it }
        // If the asset is missing or unreadable, the exception is swallowed and Typeface.DEFAULT
        // is used instead.
        val caricato = runCatching {
            Typeface.createFromAsset(context.assets, "fontawesome.ttf")
        }.getOrDefault(Typeface.DEFAULT)
        this.carattere = caricato
        return caricato
    }

    /** Disegna il glifo in un quadrato `lato` × `lato` pixel, al colore scelto. */
    fun drawable(context: Context, glifo: Int, colore: Int, lato: Int): Drawable {
        // A glyph has no dash, and a colour has only a leading minus sign, so distinct triples
        // give distinct keys. For example, glyph 100, colour -1 and side 48 give "100--1-48".
        val chiave = "$glifo-$colore-$lato"
        disegnate.get(chiave)?.let { return BitmapDrawable(context.resources, it) }

        val pennello = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = carattere(context)
            // The glyph gets 82% of the side, which leaves a margin; for lato 48 the text size is
            // 39.36 px.
            textSize = lato * 0.82f
            color = colore
            textAlign = Paint.Align.CENTER
        }
        // createBitmap throws if lato is zero or negative; mettiSu and mettiSopra clamp to a
        // minimum, and the menu callers pass dp values.
        val bitmap = Bitmap.createBitmap(lato, lato, Bitmap.Config.ARGB_8888)
        val tela = Canvas(bitmap)
        // Centra il glifo in verticale usando le metriche del font.
        val metriche = pennello.fontMetrics
        // ascent is negative and descent positive, so their half-sum is the offset from the
        // baseline to the text's vertical middle. Subtracting it from the centre puts that middle
        // at lato/2; with lato 48, ascent -36 and descent 10, the baseline is 24 + 13 = 37.
        val baseline = lato / 2f - (metriche.ascent + metriche.descent) / 2f
        // Character.toChars turns the code point into a String, as a surrogate pair if it lies
        // above the BMP; with Align.CENTER, x = lato/2 centres it horizontally.
        tela.drawText(String(Character.toChars(glifo)), lato / 2f, baseline, pennello)
        disegnate.put(chiave, bitmap)
        return BitmapDrawable(context.resources, bitmap)
    }

    /** Mette l'icona prima del testo del bottone. */
    fun mettiSu(bottone: Button, glifo: Int, colore: Int) {
        // The side is 1.15 times the text size in pixels, with a floor of 16; a 42 px text gives
        // 48 px.
        val lato = (bottone.textSize * 1.15f).toInt().coerceAtLeast(16)
        // The relative start slot places the icon before the text in either layout direction;
        // passing null clears the other three slots.
        bottone.setCompoundDrawablesRelativeWithIntrinsicBounds(
            drawable(bottone.context, glifo, colore, lato), null, null, null,
        )
        bottone.compoundDrawablePadding = (10 * bottone.resources.displayMetrics.density).toInt()
    }

    /** Mette l'icona sopra al testo del bottone. */
    fun mettiSopra(bottone: Button, glifo: Int, colore: Int) {
        // The icon sits above the text, so it is larger (1.7 times, at least 22 px) and the gap is
        // smaller, 4dp.
        val lato = (bottone.textSize * 1.7f).toInt().coerceAtLeast(22)
        bottone.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, drawable(bottone.context, glifo, colore, lato), null, null,
        )
        bottone.compoundDrawablePadding = (4 * bottone.resources.displayMetrics.density).toInt()
    }

    /**
     * Una voce di menu: icona colorata, testo, e dove serve il rosso delle
     * cose pericolose.
     */
    class Voce(val glifo: Int, val testo: String, val pericolosa: Boolean = false, val colore: Int? = null, val azione: () -> Unit)

    /** Arrotonda gli angoli della finestra e le dà il colore di superficie. */
    fun arrotonda(context: Context, finestra: AlertDialog) {
        /**
         * Without a window there is nothing to style, and the dialog keeps its default background.
         */
        val window = finestra.window ?: return
        window.setBackgroundDrawable(GradientDrawable().apply {
            // The radius is in pixels, so it is scaled by density; at density 2 it is 40 px.
            cornerRadius = 20 * context.resources.displayMetrics.density
            setColor(context.getColor(R.color.surface))
        })
    }

    /**
     * Adattatore per un menu: ogni riga ha il glifo in un cerchio colorato e il
     * testo. Le posizioni in `pericolose` vanno in rosso; `colori` sceglie il
     * colore di una posizione al posto di quello predefinito.
     */
    fun menu(
        context: Context,
        voci: List<Pair<Int, String>>,
        pericolose: Set<Int> = emptySet(),
        colori: Map<Int, Int> = emptyMap(),
    ): ListAdapter {
        // Colours and density are resolved once per call and shared by every row the adapter
        // builds.
        val accento = context.getColor(R.color.accent)
        val pericolosa = context.getColor(R.color.danger)
        val coloreTesto = context.getColor(R.color.text)
        val densita = context.resources.displayMetrics.density
        // The Int conversion truncates, so at density 1.5, dp(18) is 27 px.
        fun dp(valore: Int) = (valore * densita).toInt()

        // Resource id 0 is never inflated, because getView builds every row in code; convertView
        // is ignored, so each call creates a new row.
        return object : ArrayAdapter<Pair<Int, String>>(context, 0, voci) {
            override fun getView(posizione: Int, convertView: View?, parent: ViewGroup): View {
                // An explicit colori entry wins, then a dangerous position takes the danger
                // colour, and anything else gets the accent. A position in both colori and
                // pericolose uses the colori value.
                val colore = colori[posizione] ?: if (posizione in pericolose) pericolosa else accento

                // The circle uses the row colour with alpha 51 of 255, which is 20% opacity;
                // ScaleType.CENTER keeps the 18dp glyph unscaled inside the 40dp circle.
                val glifo = ImageView(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // Il cerchio dell'icona prende per colore una
                        // tinta tenue del colore della voce.
                        setColor(ColorUtils.setAlphaComponent(colore, 51))
                    }
                    scaleType = ImageView.ScaleType.CENTER
                    setImageDrawable(drawable(context, voci[posizione].first, colore, dp(18)))
                }
                val etichetta = TextView(context).apply {
                    text = voci[posizione].second
                    textSize = 16f
                    // The label follows the same priority as the icon, but its default is the
                    // plain text colour rather than the accent.
                    setTextColor(
                        colori[posizione]
                            ?: if (posizione in pericolose) pericolosa else coloreTesto
                    )
                }
                return LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(56)
                    setPadding(dp(20), dp(4), dp(20), dp(4))
                    addView(glifo, LinearLayout.LayoutParams(dp(40), dp(40)))
                    // Width 0 with weight 1 gives the label all the space left after the 40dp
                    // circle and the padding.
                    addView(etichetta, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(16)
                    })
                }
            }
        }
    }

    /**
     * Mostra un menu con le voci date. Restituisce la [TextView] del
     * sottotitolo (tag "sottotitolo"), se c'è, così il chiamante può
     * aggiornarla mentre la finestra è aperta.
     */
    fun mostra(context: Context, titolo: String, voci: List<Voce>, sottotitolo: String? = null): TextView? {
        // The close callback refers to the dialog, which is built only after the header; lateinit
        // allows that. The callback runs only on a click after show, when finestra is assigned.
        lateinit var finestra: AlertDialog
        val titoloVista = titoloConChiusura(context, titolo, sottotitolo) { finestra.dismiss() }

        // The lists given to menu keep the order of voci, so the adapter position passed to the
        // click listener indexes voci directly. AlertDialog dismisses itself after an item click
        // set through setAdapter.
        finestra = AlertDialog.Builder(context)
            .setAdapter(
                menu(
                    context,
                    voci.map { it.glifo to it.testo },
                    pericolose = voci.indices.filter { voci[it].pericolosa }.toSet(),
                    colori = voci.indices.mapNotNull { indice ->
                        voci[indice].colore?.let { indice to it }
                    }.toMap(),
                ),
            ) { _, indice -> voci[indice].azione() }
            .setCustomTitle(titoloVista)
            .create()
        // create() has already made the window, so arrotonda can style it before the dialog is
        // shown.
        arrotonda(context, finestra)
        finestra.show()
        // The tagged view exists only when sottotitolo is non-null; otherwise this returns null.
        return titoloVista.findViewWithTag("sottotitolo")
    }

    /** Testata con la chiusura in alto a destra, comune alle finestre interne. */
    fun titoloConChiusura(context: Context, titolo: String, sottotitolo: String? = null, chiudi: () -> Unit): View {
        val densita = context.resources.displayMetrics.density
        fun dp(valore: Int) = (valore * densita).toInt()

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            // The right padding is smaller than the left because the close button's own 10dp
            // padding fills the gap.
            setPadding(dp(24), dp(16), dp(10), dp(8))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(4), 0, 0)
                addView(TextView(context).apply {
                    text = titolo
                    setTextColor(context.getColor(R.color.text))
                    textSize = 20f
                })
                // Only this view carries the tag that mostra and mostraGruppi look up to return
                // the subtitle.
                if (sottotitolo != null) {
                    addView(TextView(context).apply {
                        tag = "sottotitolo"
                        text = sottotitolo
                        setTextColor(context.getColor(R.color.muted))
                        textSize = 14f
                    })
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // A 20dp icon plus 10dp padding on each side needs 40dp, which fits the 42dp slot.
            addView(ImageView(context).apply {
                setImageDrawable(drawable(context, CHIUDI, context.getColor(R.color.muted), dp(20)))
                contentDescription = context.getString(R.string.chiudi)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                // resolveAttribute fills the TypedValue from the theme, and run returns its
                // resourceId, the borderless ripple used as the touch feedback.
                setBackgroundResource(TypedValue().run {
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, this, true)
                    resourceId
                })
                setOnClickListener { chiudi() }
            }, LinearLayout.LayoutParams(dp(42), dp(42)))
        }
    }

    /** Un blocco del menu piegabile: testata compresa, poi le sue voci. */
    class Gruppo(val titolo: String?, val glifo: Int, val voci: List<Voce>)

    /** Alla chiusura ci si ricorda di quali blocchi erano aperti. */
    private val gruppiAperti = mutableSetOf<String>()

    /**
     * Lo stesso menu, ma con le voci raggruppate in blocchi piegabili. Ogni
     * blocco con titolo ha la sua testata (icona, titolo, freccia); le voci
     * dei gruppi senza titolo vanno nella lista senza testata.
     */
    fun mostraGruppi(context: Context, titolo: String, gruppi: List<Gruppo>, sottotitolo: String? = null): TextView? {
        val densita = context.resources.displayMetrics.density
        fun dp(valore: Int) = (valore * densita).toInt()

        /**
         * Flattens the groups into rows. Untitled groups add their items directly; titled groups
         * add themselves as a header row and then their items only if their title is in
         * gruppiAperti. A collapsed group A followed by an untitled group with two items gives
         * three rows: A, item, item.
         */
        fun righe(gruppi: List<Gruppo>) = buildList<Any> {
            gruppi.forEach {
                if (it.titolo == null) addAll(it.voci)
                else {
                    add(it)
                    if (it.titolo in gruppiAperti) addAll(it.voci)
                }
            }
        }

        /**
         * A var captured by both the adapter and the click listener; after a toggle it is
         * replaced, and notifyDataSetChanged makes the list read the new rows.
         */
        var elenco: List<Any> = righe(gruppi)
        val adattatore = object : BaseAdapter() {
            override fun getCount() = elenco.size
            override fun getItem(posizione: Int) = elenco[posizione]
            override fun getItemId(posizione: Int) = posizione.toLong()

            override fun getView(posizione: Int, vecchia: View?, genitore: ViewGroup): View {
                val riga = elenco[posizione]
                if (riga is Voce) {
                    // Voce does not override equals, so this is an identity check that finds the
                    // item inside a titled group.
                    val sottoGruppo = gruppi.any { riga in it.voci && it.titolo != null }
                    // Reuses menu with a one-item list, so the danger set and colour map are keyed
                    // to position 0.
                    val vista = menu(
                        context, listOf(riga.glifo to riga.testo),
                        pericolose = if (riga.pericolosa) setOf(0) else emptySet(),
                        colori = riga.colore?.let { mapOf(0 to it) } ?: emptyMap(),
                    ).getView(0, null, genitore)
                    // Only the left padding changes, from 20dp to 44dp, to indent the items under
                    // their header.
                    if (sottoGruppo) vista.setPadding(dp(44), vista.paddingTop, vista.paddingRight, vista.paddingBottom)
                    return vista
                }
                // righe only adds Voce and Gruppo, so any row that is not a Voce is a Gruppo.
                riga as Gruppo
                val aperto = riga.titolo in gruppiAperti
                return LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(52)
                    setPadding(dp(20), dp(4), dp(20), dp(4))
                    addView(ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER
                        setImageDrawable(drawable(context, riga.glifo, context.getColor(R.color.muted), dp(18)))
                    }, LinearLayout.LayoutParams(dp(40), dp(40)))
                    addView(TextView(context).apply {
                        text = riga.titolo
                        textSize = 16f
                        setTextColor(context.getColor(R.color.text))
                        setTypeface(typeface, Typeface.BOLD)
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(16)
                    })
                    addView(ImageView(context).apply {
                        // The arrow points up when the group is open and down when it is
                        // collapsed.
                        setImageDrawable(drawable(context, if (aperto) SU else GIU, context.getColor(R.color.muted), dp(16)))
                    }, LinearLayout.LayoutParams(dp(24), dp(24)))
                }
            }
        }

        lateinit var finestra: AlertDialog
        val lista = ListView(context).apply {
            adapter = adattatore
            divider = null
            onItemClickListener = AdapterView.OnItemClickListener { _, _, posizione, _ ->
                val riga = elenco[posizione]
                if (riga is Voce) {
                    // The dialog closes before the action runs, so the action can open another
                    // dialog.
                    finestra.dismiss()
                    riga.azione()
                } else if (riga is Gruppo) {
                    // Untitled groups never become rows, so this only guards the nullable type.
                    val titolo = riga.titolo ?: return@OnItemClickListener
                    // add returns false when the title is already there, so one click opens a
                    // closed group and closes an open one. The key is the title, so groups with
                    // the same title in different menus share this state.
                    if (!gruppiAperti.add(titolo)) gruppiAperti.remove(titolo)
                    elenco = righe(gruppi)

                    adattatore.notifyDataSetChanged()
                }
            }
        }
        val titoloVista = titoloConChiusura(context, titolo, sottotitolo) { finestra.dismiss() }

        /**
         * setView is used instead of setAdapter, so clicks on group headers do not close the
         * dialog; only item clicks and the close button do.
         */
        finestra = AlertDialog.Builder(context).setView(lista).setCustomTitle(titoloVista).create()
        arrotonda(context, finestra)
        finestra.show()
        return titoloVista.findViewWithTag("sottotitolo")
    }
}

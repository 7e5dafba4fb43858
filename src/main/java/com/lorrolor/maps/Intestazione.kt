/*
 * Builds the shared top bar of a screen, the app menu, and the "where to go" dialog. monta
 * switches the window to edge-to-edge drawing, pads the root layout by the system-bar insets, and
 * wires the title, back arrow and menu button; the menu opens grouped entries that start other
 * screens or the destination dialog. chiediDoveAndare lists saved family places and recent
 * destinations and filters them as the user types. After a 250 ms pause it also adds server
 * suggestions, fetched on one background thread and posted back to the main thread. Choosing an
 * entry records it as recent and starts navigation that begins on its own.
 */
package com.lorrolor.maps

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.Executors

/**
 * Intestazione comune alle schermate: titolo, freccia indietro e menu, con i
 * bordi a tutto schermo adattati alle barre di sistema.
 *
 * Si monta con una riga sola:
 *   Intestazione.monta(this, "Amministratori", indietro = false)
 */
object Intestazione {

    /** Monta intestazione e bordi a tutto schermo.
     *  @param indietro se mostrare la freccia indietro. */
    fun monta(activity: AppCompatActivity, titolo: String, indietro: Boolean = true) {
        // colore delle icone: quello del testo del tema
        val color = activity.getColor(R.color.text)

        // Runs before the header lookups, so the insets are handled even in a layout that has none
        // of the header views.
        scostaDalleBarre(activity)

        activity.findViewById<TextView>(R.id.intestazione_titolo)?.text = titolo
        // Each lookup is null-safe, so a layout missing one of these views just skips that part.
        activity.findViewById<ImageView>(R.id.intestazione_indietro)?.let { freccia ->
            freccia.visibility = if (indietro) View.VISIBLE else View.GONE
            // The 22 dp icon size is turned into pixels and truncated: at density 2.0 that is 44
            // px, at 1.5 it is 33 px.
            freccia.setImageDrawable(Icone.drawable(activity, Icone.INDIETRO, color,
                (22 * freccia.resources.displayMetrics.density).toInt()))
            // Finishing the activity returns to whatever screen lies beneath it in the task.
            freccia.setOnClickListener { activity.finish() }
        }
        activity.findViewById<ImageView>(R.id.intestazione_menu)?.let { pulsanteMenu ->
            pulsanteMenu.setImageDrawable(Icone.drawable(activity, Icone.MENU, color,
                (22 * pulsanteMenu.resources.displayMetrics.density).toInt()))
            pulsanteMenu.setOnClickListener { menu(activity) }
        }
    }

    /** Solo i bordi a tutto schermo, senza intestazione. */
    fun soloBarre(activity: AppCompatActivity) = scostaDalleBarre(activity)

    /** Disegna fino al bordo e lascia spazio al contenuto. */
    private fun scostaDalleBarre(activity: AppCompatActivity) {
        // With this off, content is drawn under the status and navigation bars, so the padding
        // below is what keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)

        // The root is the first child of the content frame, which is the view set by
        // setContentView; if there is none, no inset listener is installed.
        val radice = (activity.findViewById<View>(android.R.id.content) as? ViewGroup)
            ?.getChildAt(0) ?: return
        // The base padding is read once, outside the listener, so repeated inset dispatches add to
        // the base instead of piling up: base 8 px plus a 24 px bar stays 32, not 56 after a
        // second pass.
        val sopra = radice.paddingTop
        val sotto = radice.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(radice) { vista, insiemi ->
            // barre di sistema e ritaglio dello schermo
            val barre = insiemi.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            // Only top and bottom change; left and right padding keep their current values.
            vista.setPadding(vista.paddingLeft, sopra + barre.top, vista.paddingRight, sotto + barre.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insiemi
        }
        // chiede subito gli inset
        ViewCompat.requestApplyInsets(activity.window.decorView)
    }

    /** Un'azione a destra della barra. */
    fun comandoExtra(activity: AppCompatActivity, glifo: Int, quandoTocchi: () -> Unit) {
        // The extra button stays in its layout state until this call makes it visible.
        activity.findViewById<ImageView>(R.id.intestazione_extra)?.let { pulsante ->
            pulsante.visibility = View.VISIBLE
            pulsante.setImageDrawable(Icone.drawable(activity, glifo, activity.getColor(R.color.text),
                (22 * pulsante.resources.displayMetrics.density).toInt()))
            pulsante.setOnClickListener { quandoTocchi() }
        }
    }

    // ---------- il menu ----------

    /** Il menu comune a tutte le schermate, in gruppi. */
    fun menu(activity: AppCompatActivity) {
        // Local helper that resolves the string resource into the entry title.
        fun voce(icona: Int, id: Int, quando: () -> Unit) =
            Icone.Voce(icona, activity.getString(id), azione = quando)

        Icone.mostraGruppi(activity, activity.getString(R.string.menu_title), listOf(

            Icone.Gruppo(null, 0, listOf(
                voce(Icone.AIUTO, R.string.menu_help) { Aiuto.chiedi(activity) },
            )),

            Icone.Gruppo(activity.getString(R.string.gruppo_spostarsi), Icone.NAVIGA, listOf(
                voce(Icone.MAPPA, R.string.menu_map) { apri(activity, FamilyActivity::class.java) },
                voce(Icone.NAVIGA, R.string.menu_route) { apri(activity, NavigationActivity::class.java) },
                voce(Icone.VAI, R.string.menu_vai) { chiediDoveAndare(activity) },
                voce(Icone.GUIDA, R.string.menu_drive) { apri(activity, NavigationActivity::class.java) },
            )),

            Icone.Gruppo(activity.getString(R.string.gruppo_famiglia), Icone.PERSONE, listOf(
                voce(Icone.LUOGHI, R.string.menu_places) { lista(activity, FamilyListActivity.PLACES) },
                voce(Icone.PERSONE, R.string.menu_people) { lista(activity, FamilyListActivity.PEOPLE) },
                voce(Icone.STATISTICHE, R.string.menu_stats) { lista(activity, FamilyListActivity.STATS) },
                voce(Icone.DIARIO, R.string.menu_diary) { lista(activity, FamilyListActivity.DIARY) },
            )),

            Icone.Gruppo(activity.getString(R.string.gruppo_strumenti), Icone.IMPOSTAZIONI, listOf(
                voce(Icone.PROVA, R.string.menu_simula) {
                    // Started directly rather than through apri, so it gets no reorder-to-front
                    // flag and no check against the current screen.
                    activity.startActivity(Intent(activity, DriveActivity::class.java).putExtra(DriveActivity.EXTRA_SIMULA, true))
                },
                voce(Icone.IMPOSTAZIONI, R.string.menu_settings) { apri(activity, MainActivity::class.java) },
            )),
        ))
    }

    /** Un menu con voci date: icona, titolo e azione. */
    fun mostraMenu(activity: AppCompatActivity, voci: List<Triple<Int, String, () -> Unit>>) =
        Icone.mostra(activity, activity.getString(R.string.menu_title),
            voci.map { (icona, titolo, azione) -> Icone.Voce(icona, titolo, azione = azione) })

    /**
     * Converts dp to pixels and truncates the fraction, as in the icon sizes above.
     */
    private fun dp(densita: Float, dp: Int) = (dp * densita).toInt()

    // ---------- Vai ----------

    private fun parti(finestra: AlertDialog, activity: AppCompatActivity, meta: Meta) {
        // Dismissing fires the dismiss listener, which drops a pending search and shuts the
        // executor down before navigation starts.
        finestra.dismiss()
        // Stored before launching, so the destination shows among the recent ones the next time
        // the dialog opens.
        Mete.ricorda(activity, meta)
        // CLEAR_TOP closes any screens stacked above an existing NavigationActivity in the task,
        // and that instance receives this intent.
        activity.startActivity(NavigationActivity.to(activity, meta.lat, meta.lon, meta.titolo)
            .putExtra(NavigationActivity.EXTRA_AVVIA, true)   // parte da solo: avevi già scelto nel dialogo
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /** Chiede dove andare: luoghi della famiglia, mete recenti e ricerca.
     *  Scelta la meta, parte la navigazione. */
    fun chiediDoveAndare(activity: AppCompatActivity) {
        val densita = activity.resources.displayMetrics.density
        val settings = Settings(activity)
        val main = Handler(Looper.getMainLooper())
        // One executor per dialog; its single thread runs the server searches one at a time, and
        // it is shut down when the dialog closes.
        val executor = Executors.newSingleThreadExecutor()

        // Places with no creato value sort last, because false orders before true; the rest sort
        // by creato ascending, so 5, null, 2 becomes 2, 5, null.
        val luoghi = Api.luoghiSalvati(activity)
            .sortedWith(compareBy({ it.creato == null }, { it.creato }))
            .map { Meta(it.lat, it.lon, it.name, activity.getString(R.string.nav_luogo_famiglia)) }
        // A recent destination whose title matches a saved place, ignoring case, is left out so
        // the same place is not listed twice.
        val recenti = Mete.recenti(activity).filterNot { r -> luoghi.any { it.titolo.equals(r.titolo, ignoreCase = true) } }

        val campo = EditText(activity).apply {
            setHint(R.string.vai_hint)
            setSingleLine()
            setTextColor(activity.getColor(R.color.text))
            imeOptions = EditorInfo.IME_ACTION_GO
        }
        val elenco = ListView(activity).apply { divider = null }
        val contenitore = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(densita, 20), dp(densita, 8), dp(densita, 20), 0)
            // The list gets a fixed 320 dp height under the text field.
            addView(campo); addView(elenco, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(densita, 320)))
        }

        // The positive button has a null listener here and gets its real one in the show listener,
        // so a tap that finds nothing to start leaves the dialog open.
        val finestra = AlertDialog.Builder(activity)
            .setTitle(R.string.vai_titolo)
            .setView(contenitore)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.vai_parti, null)
            .create()

        // Every call installs a new adapter and click listener over the given list; rows are built
        // fresh each time, and the recycled view is not reused.
        fun mostraVoci(voci: List<Pair<Int, Meta>>) {
            elenco.adapter = object : BaseAdapter() {
                override fun getCount() = voci.size
                override fun getItem(p: Int) = voci[p]
                override fun getItemId(p: Int) = p.toLong()
                override fun getView(p: Int, vecchia: View?, padre: ViewGroup?):
                        View {
                    val (icona, meta) = voci[p]
                    val riga = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(activity).apply {
                            text = meta.titolo; setTextColor(activity.getColor(R.color.text)); textSize = 16f
                            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        })
                        if (meta.sotto.isNotBlank()) addView(TextView(activity).apply {
                            text = meta.sotto; setTextColor(activity.getColor(R.color.muted)); textSize = 13f
                            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        })
                    }
                    return LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, dp(densita, 10), 0, dp(densita, 10))
                        addView(ImageView(activity).apply {
                            setImageDrawable(Icone.drawable(activity, icona, activity.getColor(R.color.accent), dp(densita, 18)))
                        }, LinearLayout.LayoutParams(dp(densita, 28), dp(densita, 28)))
                        addView(riga, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = dp(densita, 12) })
                    }
                }
            }
            // The click uses the same voci captured by this adapter, so the position always
            // matches the row shown.
            elenco.setOnItemClickListener { _, _, p, _ ->
                parti(finestra, activity, voci[p].second)
            }
        }

        // Places whose title contains "casa" in any case get the home icon, other places the
        // places icon, and recent ones the clock icon.
        val iniziali = luoghi.map { (if (it.titolo.contains("casa", true)) Icone.CASA else Icone.LUOGHI) to it } +
                recenti.map { Icone.OROLOGIO to it }
        mostraVoci(iniziali)

        fun cercaLuoghi() {
            val testo = campo.text.toString().trim()
            // Below two characters after trimming, the starting list comes back and no server
            // request is made.
            if (testo.length < 2) { mostraVoci(iniziali); return }
            // prima i luoghi già noti
            val propri = iniziali.filter { (_, meta) ->
                meta.titolo.contains(testo, ignoreCase = true) || meta.sotto.contains(testo, ignoreCase = true)
            }
            // Local matches appear at once; server results are appended to them later.
            mostraVoci(propri)
            // poi i suggerimenti del server
            executor.execute {
                // Any failure of the request becomes an empty list, so the local matches stay on
                // screen.
                val risultati = runCatching { Api.suggerimenti(settings.server, settings.token, testo, null, null) }.getOrElse { emptyList() }
                main.post {
                    // se nel frattempo l'utente ha riscritto, la lista non conta più
                    if (campo.text.toString().trim() != testo || !finestra.isShowing) return@post
                    // The address is split at ", ": the first piece is the title and the rest the
                    // subtitle, so "Via Roma 1, Milano, Italia" gives "Via Roma 1" over "Milano,
                    // Italia"; with no comma the subtitle is empty and the row has one line.
                    mostraVoci(propri + risultati.map { (lat, lon, indirizzo) ->
                        val pezzi = indirizzo.split(", ")
                        Icone.LUOGHI to Meta(lat, lon, pezzi.first(), pezzi.drop(1).joinToString(", "))
                    })
                }
            }
        }

        campo.addTextChangedListener(object : TextWatcher {
            private val pendente = Runnable { cercaLuoghi() }
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // Each edit cancels the pending search and posts it again 250 ms later, so only a
            // pause in typing runs cercaLuoghi; this needs the same Runnable instance so
            // removeCallbacks matches it.
            override fun afterTextChanged(s: Editable?) { main.removeCallbacks(pendente); main.postDelayed(pendente, 250) }
        })
        // con invio o "Parti" si va alla prima voce dell'elenco
        val partiDalTesto = {
            val adattatore = elenco.adapter
            if (campo.text.isNotBlank() && adattatore != null && adattatore.count > 0) {
                // Takes the first row of whatever list is shown; the cast relies on every adapter
                // item being a pair whose second value is a Meta.
                parti(finestra, activity, (adattatore.getItem(0) as Pair<*, *>).second as Meta)
            }
        }
        // Any editor action, not only Go, triggers the start and is reported as handled.
        campo.setOnEditorActionListener { _, _, _ -> partiDalTesto(); true }
        // Any dismissal, whether cancel, back or a chosen destination, drops a search still waiting
        // for its 250 ms and stops the search thread. A result still in flight is then dropped by
        // the `isShowing` check.
        finestra.setOnDismissListener { main.removeCallbacksAndMessages(null); executor.shutdown() }

        // The dialog buttons exist only once it is shown, so the positive button listener is
        // replaced here.
        finestra.setOnShowListener {
            finestra.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { partiDalTesto() }
            campo.requestFocus()
            // Requests the soft keyboard to open along with the dialog, with focus already in the
            // field.
            finestra.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        finestra.show()
    }

    /** Apre una schermata, portandola davanti se c'è già.
     *  Niente se è quella corrente. */
    internal fun apri(activity: AppCompatActivity, dove: Class<*>) {
        // Compares the exact runtime class, so a subclass of dove counts as a different screen.
        if (activity::class.java == dove) return
        // REORDER_TO_FRONT brings an existing instance to the front instead of creating another.
        activity.startActivity(Intent(activity, dove).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** Apre l'elenco della famiglia nel modo indicato (vedi FamilyListActivity). */
    internal fun lista(activity: AppCompatActivity, modo: String) =
        activity.startActivity(Intent(activity, FamilyListActivity::class.java).putExtra(FamilyListActivity.EXTRA_MODE, modo))
}

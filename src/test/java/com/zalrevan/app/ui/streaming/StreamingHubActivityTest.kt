/*
 * A streaming provider's hub opened from the home's "Melhores Streamings" rail, against the Screen
 * API stand-in with the first provider line signed in: Netflix shows its top-rated, films and
 * series rows (the series row holds Netflix's series only, from its own series category), and the
 * films row's "Ver tudo" opens the grid of its films; a provider the stand-in does not know says
 * it could not be loaded.
 */
package com.zalrevan.app.ui.streaming

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamingHubActivityTest {
    @Test
    fun netflixShowsItsRowsAndItsFilmsGrid() {
        signInProviderLine()
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = shell.findViewById<View>(R.id.fragmentContainer)
        val netflix = { views(home).firstOrNull { it.id == R.id.tvProviderDescription && (it as TextView).text == "Netflix" } }
        settle { netflix() != null }
        generateSequence(netflix()!!) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("netflix", intent.getStringExtra("provider_key"))

        val hub = Robolectric.buildActivity(StreamingHubActivity::class.java, intent).setup().get()
        val titles = { views(hub.window.decorView).filter { it.id == R.id.tvCategoryTitle }.map { (it as TextView).text.toString() } }
        val rows = hub.findViewById<RecyclerView>(R.id.rvSections)
        val seen = linkedSetOf<String>()
        // Rows below the screen are laid out once scrolled to.
        settle {
            (0 until (rows.adapter?.itemCount ?: 0)).forEach { rows.scrollToPosition(it); shadowOf(Looper.getMainLooper()).idle(); seen += titles() }
            "Séries" in seen
        }
        assertEquals(listOf("Os 10 mais bem avaliados", "Filmes", "Séries"), seen.toList())
        rows.scrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idle()
        val series = views(hub.window.decorView).first { it.id == R.id.tvCategoryTitle && (it as TextView).text == "Séries" }
        val seriesRow = generateSequence(series) { it.parent as? View }.first { it.parent is RecyclerView }
        assertEquals(listOf("Flores de Inverno", "Distrito Sul", "Ver todos"), views(seriesRow).filter { it.id == R.id.tvTitle }.map { (it as TextView).text.toString() })
        rows.scrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idle()

        val films = views(hub.window.decorView).first { it.id == R.id.tvCategoryTitle && (it as TextView).text == "Filmes" }
        generateSequence(films) { it.parent as? View }.first { it.parent is RecyclerView }.findViewById<View>(R.id.btnSectionAll).performClick()
        val grid = hub.findViewById<RecyclerView>(R.id.rvGrid).adapter as ContentGridAdapter
        settle { grid.currentList.isNotEmpty() }
        assertEquals(listOf("Casamento às Avessas", "Rota de Fuga"), grid.currentList.map { it.title })
        assertEquals("Netflix · Filmes", hub.findViewById<TextView>(R.id.tvProviderTitle).text.toString())
    }

    @Test
    fun aProviderTheServerLacksSaysSo() {
        signInProviderLine()
        // The extras the home's streaming card writes (HomeFragment.openStreamingHub).
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), StreamingHubActivity::class.java)
            .putExtra("provider_key", "max").putExtra("provider_title", "Max")
        val hub = Robolectric.buildActivity(StreamingHubActivity::class.java, intent).setup().get()
        val status = hub.findViewById<TextView>(R.id.tvStatus)
        settle { status.text == "Não foi possível carregar Max." }
        assertEquals("Não foi possível carregar Max.", status.text.toString())
    }
}

/*
 * Searching the catalogue against the Screen API stand-in: a typed query lists the matching title,
 * the movies chip keeps only movies, and a query that matches nothing says so. The series hub's
 * search button opens a search scoped to series, and the voice button asks the system for speech in
 * Portuguese, whose first answer is searched as if typed.
 */
package com.zalrevan.app.ui.search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.databinding.ActivitySearchBinding
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.signInProviderLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @Test
    fun aQueryListsItsTitlesTheChipFiltersAndNoMatchIsSaid() {
        signInProviderLine()
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val binding = ActivitySearchBinding.bind(search.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        fun settle(until: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 15_000
            while (!until() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(20)
            }
        }
        binding.etSearch.setText("Rota")
        settle { search.searchAdapter.currentList.isNotEmpty() && search.viewModel.state.value?.loading == false }
        assertTrue(search.searchAdapter.currentList.any { it.title == "Rota de Fuga" })

        binding.chipSearchMovies.performClick()
        settle { search.viewModel.state.value?.loading == false }
        assertTrue(search.searchAdapter.currentList.all { it.type == ContentType.MOVIE })

        binding.etSearch.setText("zzzzqqq")
        settle { search.viewModel.state.value?.let { !it.loading && it.results.isEmpty() } == true }
        assertTrue(binding.tvSearchStatus.text.startsWith("Nenhum resultado encontrado"))
    }

    @Test
    fun theSeriesHubSearchesSeriesAndTheVoiceButtonAsksForSpeech() {
        signInProviderLine()
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shell.openHubFromDrawer("series")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        shell.supportFragmentManager.fragments.last { it.isVisible }.requireView().findViewById<View>(R.id.btnHubTopRight).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("series", intent.getStringExtra(SearchActivity.EXTRA_HUB_KEY))
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        val binding = ActivitySearchBinding.bind(search.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals(View.GONE, binding.searchFilterScroll.visibility)

        binding.btnVoiceSearch.performClick()
        val speech = shadowOf(search).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.action)
        assertEquals("pt-BR", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(search).receiveResult(speech, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("ri")))
        assertEquals("ri", binding.etSearch.text.toString())
        com.zalrevan.app.settle { search.searchAdapter.currentList.isNotEmpty() && search.viewModel.state.value?.loading == false }
        // "ri" also names the movies Rios Voadores and Férias em Família; the series hub keeps Distrito Sul alone.
        assertEquals(listOf("Distrito Sul"), search.searchAdapter.currentList.map { it.title })
    }
}

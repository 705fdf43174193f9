/*
 * Searching the catalogue against the Screen API stand-in: a typed query lists the matching title,
 * the movies chip keeps only movies, and a query that matches nothing says so.
 */
package com.zalrevan.app.ui.search

import android.os.Looper
import android.view.ViewGroup
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.databinding.ActivitySearchBinding
import com.zalrevan.app.model.ContentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @Test
    fun aQueryListsItsTitlesTheChipFiltersAndNoMatchIsSaid() {
        stubs.Standins.start()
        ApiClient.username = "ana501"
        ApiClient.password = "linha501"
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
}

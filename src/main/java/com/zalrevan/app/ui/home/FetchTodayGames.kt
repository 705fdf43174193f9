/*
 * Requests today's games from the repository with a fixed argument of 40.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal suspend fun HomeViewModel.fetchTodayGames(): List<Content> = repository.getTodayGames(40)

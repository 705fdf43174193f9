/*
 * Holds a playback list as parallel URL and title lists with a current position.
 */
package com.zalrevan.app.util

data class CompactPlaybackQueue(
  val urls: List<String>,
  val titles: List<String>,
  val currentIndex: Int,
)

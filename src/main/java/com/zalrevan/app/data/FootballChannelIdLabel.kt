/*
 * Labels a football channel by its id rendered as text, so id 42 becomes "42".
 */
package com.zalrevan.app.data

private val footballChannelIdLabel: (FootballChannel) -> CharSequence = { it.id.toString() }

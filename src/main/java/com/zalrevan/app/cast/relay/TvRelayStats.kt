/*
 * One reading of TvMediaRelay's counters, taken by stats(): requests that matched a route,
 * rejected requests (refused peers, a full pool of 4 workers plus 8 queued, HTTP failures), open
 * peer connections, upstream calls in flight, body bytes sent to the TV and other errors.
 */
package com.zalrevan.app.cast.relay

data class TvRelayStats(
    val requests: Long,
    val rejected: Long,
    val connections: Int,
    val upstreamCalls: Int,
    val bytesSent: Long,
    val errors: Long,
)

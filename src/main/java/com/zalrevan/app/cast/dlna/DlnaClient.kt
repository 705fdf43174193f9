/*
 * Finds DLNA renderers on the phone's Wi-Fi with SSDP multicast and controls playback on them
 * through a session that prepares each media URL before it is loaded. Preparation probes the
 * source and negotiates a MIME type against the renderer's supported formats. DASH URLs then go
 * straight to the TV; other sources are registered with a local relay bound to the phone's private
 * IPv4 address, and a keep-alive lease is held until the route is released. All HTTP uses one base
 * OkHttp configuration, copied per Wi-Fi network so that its sockets are opened on that network.
 * Playback commands move to the IO dispatcher and delegate to the session.
 */
package com.zalrevan.app.cast.dlna

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.zalrevan.app.cast.MediaKind
import com.zalrevan.app.cast.MediaSourceProbe
import com.zalrevan.app.cast.MediaSourceProbeException
import com.zalrevan.app.cast.relay.TvMediaRelay
import com.zalrevan.app.cast.relay.TvRelayKeepAliveService
import com.zalrevan.app.data.ApiClient
import java.io.Closeable
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Proxy
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class DlnaClient(context: Context) : DlnaRemote, Closeable {
    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * No redirects, no proxy, no retries, and short timeouts (2 s to connect, 4 s per whole call),
     * so an unreachable TV fails quickly. The per-network copies made by httpFor inherit these
     * settings.
     */
    private val baseHttp = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Where searches are sent: the SSDP multicast group "239.255.255.250:1900", unless the JVM
     * property zalrevan.ssdp.address names another host:port (a run points it at 127.0.0.1).
     */
    private val ssdpAddress = System.getProperty("zalrevan.ssdp.address", "239.255.255.250:1900")

    /**
     * The lambda looks up the Wi-Fi network whenever the transport invokes it, so it throws
     * DlnaException when no Wi-Fi network is present.
     */
    internal val transport = DlnaHttpTransport { httpFor(wifiNetwork()) }
    /**
     * Session calls go through PreparedDlnaRemote, which is handed prepareMedia as a function
     * reference.
     */
    private val session = PreparedDlnaRemote(DlnaSession(transport), ::prepareMedia)

    /**
     * The keep-alive lease is acquired first and closed on every failure path. For DASH it is
     * closed before returning; for relayed media its ownership passes to the returned route's
     * release block.
     */
    internal suspend fun prepareMedia(
        device: DlnaDevice,
        sourceUrl: String,
        mimeHint: String,
        isLive: Boolean,
    ): PreparedMediaRoute {
        DlnaProtocol.validateDevice(device)
        val network = wifiNetwork()
        val keepAlive =
            try {
                TvRelayKeepAliveService.acquire(appContext)
            } catch (_: Exception) {
                // Nothing else has been opened yet, so this exception needs no cleanup.
                throw DlnaException("Abra o player no celular e tente transmitir novamente. Não foi possível manter a conexão com a TV em segundo plano.")
            }
        return try {
            val probe =
                try {
                    MediaSourceProbe(ApiClient.mediaHttpClient).probe(sourceUrl)
                } catch (error: MediaSourceProbeException) {
                    throw DlnaException(error.message ?: "Não foi possível preparar este vídeo para a TV.")
                }
            // The probe's type wins, then a non-blank hint. For example, a null probe type with
            // the hint "video/mp4" gives "video/mp4", and a blank hint gives
            // application/octet-stream.
            val fallbackMime = probe.mimeType ?: mimeHint.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            // The renderer's supported formats are optional; a slow or failing query just yields null.
            val sinkProtocolInfo =
                withTimeoutOrNull(1_500) {
                    try {
                        transport.sinkProtocolInfo(device)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                }
            // choose receives null when the renderer query failed or took longer than 1.5 s.
            val negotiatedMime =
                DlnaMimeNegotiation.choose(
                    mimeType = fallbackMime,
                    sinkProtocolInfo = sinkProtocolInfo,
                )
            // DASH sources are handed to the TV directly, without the local relay.
            if (probe.kind == MediaKind.DASH) {
                // This route uses probe.url and has no release block, so the lease is no longer
                // needed and is closed at once.
                val prepared = PreparedMediaRoute(probe.url, negotiatedMime)
                keepAlive.close()
                return prepared
            }
            // The relay must listen on an address the TV can reach, so this takes the first
            // private IPv4 address on the Wi-Fi link and skips IPv6 and public addresses.
            val localAddress =
                connectivity.getLinkProperties(network)
                    ?.linkAddresses
                    ?.mapNotNull { it.address as? Inet4Address }
                    ?.firstOrNull { DlnaProtocol.isPrivateIpv4(it.hostAddress.orEmpty()) }
                    ?: throw DlnaException("O Wi-Fi não oferece um endereço local para enviar o vídeo à TV.")
            val relay =
                try {
                    // The TV's host is taken from the device's control URL. A malformed URL or a
                    // failed host lookup both end in the catch below.
                    TvMediaRelay(
                        bindAddress = localAddress,
                        allowedPeer = InetAddress.getByName(device.controlUrl.toHttpUrl().host),
                        mediaClient = ApiClient.mediaHttpClient,
                    )
                } catch (_: Exception) {
                    throw DlnaException("Não foi possível preparar a transmissão neste Wi-Fi. Conecte o celular à rede da TV e tente novamente.")
                }
            try {
                // The relay is given probe.originalUrl, not probe.url. Non-live media is
                // registered with range recovery; live streams are not.
                val relayUrl =
                    relay.register(
                        url = probe.originalUrl,
                        mimeType = negotiatedMime,
                        allowProgressiveRecovery = !isLive,
                    )
                // The relay and the keep-alive lease stay open until the route is released.
                PreparedMediaRoute(relayUrl, negotiatedMime) {
                    // The finally block closes the lease even if closing the relay throws.
                    try {
                        relay.close()
                    } finally {
                        keepAlive.close()
                    }
                }
            } catch (_: Exception) {
                // The relay is closed here; the outer catch then closes the lease when this
                // DlnaException passes through.
                relay.close()
                throw DlnaException("Não foi possível preparar o endereço deste vídeo para a TV.")
            }
        } catch (error: Throwable) {
            keepAlive.close()
            throw error
        }
    }

    /**
     * Devices are returned sorted by name, ignoring case. A failure after at least one device was
     * found still returns the partial list; it throws only when nothing was found or when
     * permission was denied.
     */
    suspend fun discover(): List<DlnaDevice> = withContext(Dispatchers.IO) {
        val network = wifiNetwork()
        val properties = connectivity.getLinkProperties(network)
        val localAddress = properties?.linkAddresses
            ?.mapNotNull { it.address as? Inet4Address }
            ?.firstOrNull { DlnaProtocol.isPrivateIpv4(it.hostAddress.orEmpty()) }
        if (properties == null || localAddress == null) {
            throw DlnaException("O Wi-Fi atual não oferece um endereço local compatível com DLNA.")
        }
        // The lock is not reference-counted, so a single release frees it. If WifiManager is
        // unavailable, discovery runs without a lock.
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val multicastLock = wifiManager?.createMulticastLock("zalrevan:dlna-discovery")?.apply {
            setReferenceCounted(false)
        }
        val devices = ConcurrentHashMap<String, DlnaDevice>()
        // The socket is created unbound so that reuseAddress can be set before binding it to the
        // local Wi-Fi address on an ephemeral port.
        val socket = MulticastSocket(null as SocketAddress?)
        try {
            multicastLock?.acquire()
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(localAddress, 0))
            // Network.bindSocket for datagram sockets exists only from API 22. On older versions
            // only the interface selection below applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                network.bindSocket(socket)
            }
            properties.interfaceName?.let { interfaceName ->
                NetworkInterface.getByName(interfaceName)?.let { socket.setNetworkInterface(it) }
            }
            // A 200 ms receive timeout returns control often, so the loop can check the deadline,
            // cancellation and the resend time. A TTL of 2 keeps searches close to the local
            // network.
            socket.soTimeout = 200
            socket.timeToLive = 2

            // This reuses the network found above instead of looking it up again for each
            // description request.
            val discoveryTransport = DlnaHttpTransport(clientProvider = { httpFor(network) })
            // The 6 s cap covers the 4 s listening window plus description requests still running.
            // On timeout the children are cancelled and the devices gathered so far are kept.
            withTimeoutOrNull(6_000) {
                coroutineScope {
                    val descriptionSemaphore = Semaphore(4)
                    val descriptions = mutableListOf<Deferred<Unit?>>()
                    val attemptsByLocation = ConcurrentHashMap<String, Int>()
                    val locationsInFlight = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
                    val describedLocations = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
                    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(4)
                    val receiveBuffer = ByteArray(8192)
                    var nextSearch = 0L
                    while (System.nanoTime() < deadline) {
                        coroutineContext.ensureActive()
                        val now = System.nanoTime()
                        // Repeat the SSDP search periodically while listening for answers.
                        if (now >= nextSearch) {
                            // Each round sends three search targets. With a 1.5 s interval inside
                            // the 4 s window, rounds go out at about 0, 1.5 and 3 s.
                            listOf(
                                "urn:schemas-upnp-org:device:MediaRenderer:1",
                                "urn:schemas-upnp-org:service:AVTransport:1",
                                "ssdp:all",
                            ).forEach { target ->
                                val bytes = DlnaProtocol.searchPacket(target)
                                socket.send(DatagramPacket(
                                    bytes,
                                    bytes.size,
                                    InetAddress.getByName(ssdpAddress.substringBeforeLast(':')),
                                    ssdpAddress.substringAfterLast(':').toInt(),
                                ))
                            }
                            nextSearch = now + TimeUnit.MILLISECONDS.toNanos(1_500)
                        }
                        val datagram = DatagramPacket(receiveBuffer, receiveBuffer.size)
                        try {
                            // This blocks the IO thread for at most 200 ms. A timeout simply
                            // starts the next loop pass.
                            socket.receive(datagram)
                        } catch (_: SocketTimeoutException) {
                            continue
                        }
                        val response = String(datagram.data, datagram.offset, datagram.length, Charsets.US_ASCII)
                        val senderAddress = datagram.address.hostAddress.orEmpty()
                        // Responses that parseSsdp rejects are ignored.
                        val discovered = DlnaProtocol.parseSsdp(response, senderAddress) ?: continue
                        if (discovered.location in describedLocations) continue
                        // At most two description attempts per location and 32 distinct locations.
                        val attempts = attemptsByLocation[discovered.location] ?: 0
                        // For example, a location whose first description fails has attempts = 1
                        // and can be tried once more; after the second failure it is ignored. The
                        // 32-location limit blocks only new locations.
                        if (attempts >= 2) continue
                        if (attemptsByLocation.size >= 32 && !attemptsByLocation.containsKey(discovered.location)) continue
                        // Duplicate answers that arrive while a description of the same location
                        // is running are dropped before they count as attempts.
                        if (!locationsInFlight.add(discovered.location)) continue
                        attemptsByLocation[discovered.location] = attempts + 1
                        // Each description runs as a child of coroutineScope. At most four run at
                        // once, and each is limited to 2 s; a timeout counts as a failed attempt.
                        descriptions += async {
                            try {
                                descriptionSemaphore.acquire()
                                try {
                                    withTimeoutOrNull(2_000) {
                                        discoveryTransport.describe(discovered)
                                    }?.let {
                                        // Devices are keyed by id, so a device answering from
                                        // several locations is kept once, and the first
                                        // description wins.
                                        devices.putIfAbsent(it.id, it)
                                        describedLocations += discovered.location
                                    }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    Unit
                                } finally {
                                    descriptionSemaphore.release()
                                }
                            } finally {
                                // This sits in the outer finally so the location is freed even if
                                // acquire was cancelled, which lets a later answer retry it.
                                locationsInFlight.remove(discovered.location)
                            }
                        }
                    }
                    // After listening ends, this waits for the remaining descriptions within the 6
                    // s cap.
                    descriptions.awaitAll()
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: SecurityException) {
            throw DlnaException("Não foi possível acessar os dispositivos do Wi-Fi. Verifique a permissão de rede local do aplicativo.")
        } catch (_: Exception) {
            if (devices.isEmpty()) {
                throw DlnaException("Não foi possível procurar TVs neste Wi-Fi. Confira a conexão do celular.")
            }
        } finally {
            // The socket and the multicast lock are released on every path, including
            // cancellation.
            socket.close()
            if (multicastLock?.isHeld == true) multicastLock.release()
        }
        devices.values.sortedWith(
            compareBy<DlnaDevice, String>(String.CASE_INSENSITIVE_ORDER) { it.name },
        )
    }

    /**
     * Playback commands switch to Dispatchers.IO because the session performs blocking network
     * calls.
     */
    override suspend fun load(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
    ): DlnaLoadResult = withContext(Dispatchers.IO) {
        session.load(device, url, title, mimeType, isLive, startPositionMs, autoplay)
    }

    override suspend fun play(device: DlnaDevice) = withContext(Dispatchers.IO) { session.play(device) }

    override suspend fun pause(device: DlnaDevice) = withContext(Dispatchers.IO) { session.pause(device) }

    override suspend fun stop(device: DlnaDevice) = withContext(Dispatchers.IO) { session.stop(device) }

    override suspend fun seek(device: DlnaDevice, positionMs: Long) = withContext(Dispatchers.IO) {
        session.seek(device, positionMs)
    }

    override suspend fun getStatus(device: DlnaDevice): DlnaStatus = withContext(Dispatchers.IO) {
        session.getStatus(device)
    }

    override fun close() {
        session.close()
    }

    /**
     * Each call builds a client with the base settings whose socket factory opens connections on
     * the given network, so traffic goes over Wi-Fi even when another network is the default.
     */
    private fun httpFor(network: Network): OkHttpClient =
        baseHttp.newBuilder()
            .socketFactory(network.socketFactory)
            .build()

    /**
     * Picks the first network, in allNetworks order, that has Wi-Fi transport and is not a VPN.
     * Permission errors and the absence of Wi-Fi both become DlnaException with user-facing
     * messages.
     */
    private fun wifiNetwork(): Network {
        val network = try {
            connectivity.allNetworks.firstOrNull { candidate ->
                val capabilities = connectivity.getNetworkCapabilities(candidate) ?: return@firstOrNull false
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } catch (_: SecurityException) {
            throw DlnaException("Não foi possível consultar o Wi-Fi. Verifique a permissão de rede local do aplicativo.")
        }
        return network ?: throw DlnaException("Conecte o celular ao Wi-Fi da TV para usar DLNA.")
    }
}

/*
 * Shows a dialog with a QR code that lets a TV sign in by approving on a phone, then hands the
 * resulting token and customer identity to the caller. show() builds the dialog and launches one
 * coroutine that creates a pairing on the server, draws its URL as a QR bitmap and polls every
 * five seconds until approval, expiry or failure. The job and dialog fields are shared between
 * that coroutine, close() and the dismiss listener; each dialog's pair and job are its own, and its
 * listener cancels that polling and asks the server to drop that pairing.
 */
package com.zalrevan.app.ui.login

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerIdentity
import com.zalrevan.app.data.EmbeddedAcquisition
import com.zalrevan.app.data.TrialDeviceFingerprint

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class TvQrLogin(
    private val activity: LoginActivity,
    private val approved: (CustomerAuthResult) -> Unit
) {
    /**
     * callTimeout bounds the whole call, including reading the body, so one hung poll fails after
     * 25 seconds instead of stalling the loop.
     */
    private val client = OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build()
    private var job: Job? = null
    private var dialog: Dialog? = null

    /**
     * Every endpoint is a JSON POST run on the IO dispatcher; failures surface as thrown
     * exceptions that show() turns into status text.
     */
    private suspend fun api(action: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://app.service.example/acesso-tv/api/tv-login/$action")
            .header("Origin", "https://app.service.example")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // error() throws IllegalStateException carrying this text, and the catch in show()
                // displays it; 410 gets the expired wording, any other non-2xx status gets the
                // generic one.
                val message = if (response.code == 410) "QR Code expirado. Gere outro para continuar." else "Não foi possível conectar. Tente novamente."
                error(message)
            }
            // An empty body parses as an empty object, so callers see missing keys rather than a
            // parse error.
            JSONObject(response.body?.string() ?: "{}")
        }
    }

    /**
     * The fingerprint is filled as a Gson object and copied into org.json through its string form,
     * because api() sends org.json.
     */
    private fun deviceEvidence(): JSONObject {
        val fingerprint = JsonObject()
        TrialDeviceFingerprint.append(fingerprint, activity.applicationContext)
        val evidence = JSONObject(fingerprint.toString()).put("platform", "android_tv")
        // The attribution receipt is added only when pending() returns non-null.
        EmbeddedAcquisition(activity.applicationContext).pending()?.let { evidence.put("attribution_receipt", it) }
        return evidence
    }

    /**
     * Dismissing fires the listener set in show(), so closing also cancels the server-side pairing
     * when one exists.
     */
    fun close() {
        dialog?.dismiss()
        dialog = null
        job?.cancel()
        job = null
    }

    fun show() {
        // Tears down any previous dialog and job, which is why the "new QR" button can simply call
        // show() again.
        close()
        // Holds the create response, whose id and device_secret are needed for both poll and
        // cancel; it is non-null only while this dialog's pairing is live.
        var pair: JSONObject? = null
        var own: Job? = null
        dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(24, 16, 24, 16)
            setBackgroundColor(Color.rgb(22, 10, 34))
        }
        val title = TextView(activity).apply {
            text = "Entre com Google ou cadastre-se"
            textSize = 22f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        val image = ImageView(activity)
        val status = TextView(activity).apply {
            text = "Preparando QR Code…"
            textSize = 17f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        val newQr = Button(activity).apply {
            text = "Gerar novo QR Code"
            setOnClickListener { show() }
        }
        val tv = Button(activity).apply {
            text = "Digitar na TV"
            setOnClickListener { close() }
        }
        root.addView(title)
        // Takes 40% of the screen height, capped at 440 to match the bitmap: 1080 px gives 432,
        // while 2160 px gives 864 and is capped to 440.
        val size = (activity.resources.displayMetrics.heightPixels * 0.4f).toInt().coerceAtMost(440)
        root.addView(image, LinearLayout.LayoutParams(size, size).apply { topMargin = 12; bottomMargin = 12 })
        root.addView(status)
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            addView(newQr)
            addView(tv)
        })
        dialog?.setContentView(root)
        // Closing the dialog stops its polling and tells the server to drop its pending pairing.
        // Both are this dialog's own: Android runs the listener later, by a message, so a dialog
        // that "Gerar novo QR Code" replaced must not stop the new dialog's job or pairing.
        dialog?.setOnDismissListener {
            own?.cancel()
            pair?.let { saved -> activity.lifecycleScope.launch { runCatching { api("cancel", JSONObject().put("id", saved.getString("id")).put("device_secret", saved.getString("device_secret"))) } } }
            pair = null
        }
        dialog?.show()
        dialog?.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.65f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        tv.requestFocus()
        job = activity.lifecycleScope.launch {
            try {
                val created = withContext(NonCancellable) { api("create", deviceEvidence()) }
                // If the dialog was closed while create was in flight, the server is asked to drop
                // the new pairing and this stops before the pairing is stored or drawn.
                if (!isActive) activity.lifecycleScope.launch { runCatching { api("cancel", JSONObject().put("id", created.getString("id")).put("device_secret", created.getString("device_secret"))) } }
                ensureActive()
                pair = created
                val bitmap = withContext(Dispatchers.Default) {
                    val bits = QRCodeWriter().encode(created.getString("url"), BarcodeFormat.QR_CODE, 440, 440)
                    Bitmap.createBitmap(440, 440, Bitmap.Config.ARGB_8888).apply {
                        // Each dark module of the matrix becomes a black pixel, and everything
                        // else becomes white.
                        for (x in 0 until 440) for (y in 0 until 440) setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
                image.setImageBitmap(bitmap)
                status.text = "Escaneie com a câmera do celular.\nConfirme na tela o código ${created.getString("code")}\nVálido por 5 minutos."
                while (isActive) {
                    delay(5000)
                    // expires_at is compared with the wall clock in milliseconds, so expiry is
                    // caught locally before another request is sent. The thrown message is shown
                    // by the catch below.
                    check(System.currentTimeMillis() < created.getLong("expires_at")) { "QR Code expirado. Gere outro para continuar." }
                    val poll = api("poll", JSONObject().put("id", created.getString("id")).put("device_secret", created.getString("device_secret")))
                    ensureActive()
                    // Any status other than approved just waits for the next round.
                    if (poll.optString("status") == "approved") {
                        val auth = poll.getJSONObject("auth")
                        val identity = Gson().fromJson(auth.getJSONObject("customer").toString(), CustomerIdentity::class.java)
                        val result = CustomerAuthResult(
                            auth.getString("token"),
                            auth.optString("expires_at"),
                            identity
                        )
                        // Clearing pair before dismissing stops the dismiss listener from sending
                        // cancel for an approved pairing; the listener runs by a later message,
                        // after approved() and the end of this coroutine.
                        pair = null
                        job = null
                        dialog?.dismiss()
                        approved(result)
                        return@launch
                    }
                }
            } catch (exc: CancellationException) {
                // Rethrown so that normal cancellation from close or dismiss is not reported as an
                // error in the status text.
                throw exc
            } catch (exc: Exception) {
                status.text = exc.message ?: "Não foi possível conectar. Gere outro QR Code."
                image.setImageDrawable(null)
                // Moves focus to the regenerate button so a remote-control user can retry
                // directly.
                newQr.requestFocus()
            }
        }
        own = job
    }
}

/*
 * Shows the signed-in account's profile on a TV screen and wires up favorites, renewal, support,
 * referral sharing and logout. On create it takes one of two paths. With a stored customer
 * session, it shows placeholders and then fetches the subscription from CustomerApiGateway.
 * Without one, it shows the cached AccountSnapshot, or placeholders, for the ApiClient username
 * and refreshes it through ContentRepository. Both paths end in render methods that fill the same
 * text views, and async results are drawn only while the activity is neither finishing nor
 * destroyed. Customer expiry arrives as ISO text parsed by parseIsoUtc, while legacy expiry
 * arrives as epoch seconds.
 */
package com.zalrevan.app.ui.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalrevan.app.R
import com.zalrevan.app.data.AccountSnapshot
import com.zalrevan.app.data.AccountStore
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.CustomerSubscription
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivityProfileBinding
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.ui.login.LoginActivity
import com.zalrevan.app.ui.support.SupportChannelDialog
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.SharedNavigation
import com.zalrevan.app.util.TvActionFocus
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCompanionDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ProfileActivity : TvActivity() {
    private lateinit var binding: ActivityProfileBinding
    /**
     * Set by the first onResume, which follows the refresh onCreate already started, so only later
     * resumes fetch the subscription again.
     */
    private var hasResumedOnce = false
    private val repository = ContentRepository()
    /**
     * Lazy so applicationContext is read only after the activity is attached; both stores are
     * first touched in onCreate.
     */
    private val accountStore by lazy { AccountStore(applicationContext) }
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        DarkzinhoProfile.attach(this, binding.tvProfileUsername)
        SharedNavigation.attach(this, R.id.nav_profile)
        binding.btnProfileBack.setOnClickListener { finish() }
        // Share starts hidden; only renderCustomer can reveal it.
        binding.btnShare.visibility = View.GONE
        binding.btnShare.setOnClickListener { shareZalrevan() }
        binding.btnFavorites.setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }
        binding.btnLogout.setOnClickListener { confirmLogout() }
        // The renew label is chosen from the session at creation time, but its click handler
        // rechecks the token on every press.
        configureCommercialActions()
        listOf(binding.btnRenew, binding.btnSupport, binding.btnFavorites, binding.btnShare, binding.btnLogout)
            .forEach { TvActionFocus.install(it) }

        // A stored customer session takes priority; the legacy account path runs only when restore
        // returns null.
        val customerSession = customerStore.restore()
        if (customerSession != null) {
            renderCustomerLoading(customerSession.name, customerSession.email)
            refreshCustomerSubscription(customerSession.token)
        } else {
            val username = ApiClient.getUsername().orEmpty()
            // A cached snapshot is drawn at once if present, otherwise placeholders; the refresh
            // that follows overwrites either.
            accountStore.read(username)?.let(::renderLegacy) ?: renderLegacyLoading(username)
            refreshLegacyAccount()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!hasResumedOnce) { hasResumedOnce = true; return }
        // Only customer sessions are refreshed on return, for example after PlansActivity; the
        // legacy account is fetched only in onCreate.
        customerStore.token()?.let(::refreshCustomerSubscription)
    }

    private fun refreshCustomerSubscription(token: String) {
        // Share is hidden for the whole refresh so it cannot be pressed until renderCustomer
        // decides again.
        binding.btnShare.visibility = View.GONE
        binding.progressProfile.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val subscription = CustomerApiGateway.subscription(token)
                if (!isFinishing && !isDestroyed) renderCustomer(subscription)
            } catch (error: CancellationException) {
                throw error
            } catch (error: CustomerApiException) {
                // On failure the earlier values stay on screen and only the status line changes.
                PerformanceTrace.error("profile_customer_refresh_failed", error)
                if (!isFinishing && !isDestroyed) {
                    binding.tvProfileStatus.text = if (error.status == 401) {
                        getString(R.string.profile_unavailable)
                    } else {
                        getString(R.string.profile_unavailable)
                    }
                }
            } catch (error: Exception) {
                PerformanceTrace.error("profile_customer_refresh_failed", error)
                if (!isFinishing && !isDestroyed) {
                    binding.tvProfileStatus.text = getString(R.string.profile_unavailable)
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never stays
                // visible after the call ends.
                if (!isFinishing && !isDestroyed) binding.progressProfile.visibility = View.GONE
            }
        }
    }

    private fun refreshLegacyAccount() {
        binding.progressProfile.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val snapshot = repository.refreshAccountSnapshot()
                if (!isFinishing && !isDestroyed) renderLegacy(snapshot)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("profile_refresh_failed", error)
                if (!isFinishing && !isDestroyed) {
                    // Falls back to the stored snapshot for the current username, and only if none
                    // exists shows the unavailable status.
                    accountStore.read(ApiClient.getUsername())?.let(::renderLegacy)
                        ?: run { binding.tvProfileStatus.text = getString(R.string.profile_unavailable) }
                }
            }
            // Reached after success or a handled failure; a rethrown cancellation skips it.
            if (!isFinishing && !isDestroyed) binding.progressProfile.visibility = View.GONE
        }
    }

    private fun renderCustomerLoading(name: String?, email: String?) {
        // Blank strings count as missing: name, then email, then a generic client label.
        binding.tvProfileUsername.text = name?.takeIf { it.isNotBlank() }
            ?: email?.takeIf { it.isNotBlank() }
            ?: getString(R.string.profile_client)
        binding.tvProfilePlan.text = getString(R.string.profile_updating)
        binding.tvProfileStatus.text = getString(R.string.profile_updating)
        binding.tvExpiration.text = "—"
        binding.tvDaysRemaining.text = "—"
        binding.tvConnections.text = "—"
    }

    private fun renderCustomer(subscription: CustomerSubscription) {
        // Sharing is offered only for paid, active subscriptions that have not expired yet
        val active = !subscription.trial && subscription.state.equals("active", ignoreCase = true) &&
            (subscription.expiresAt.isNullOrBlank() ||
                parseIsoUtc(subscription.expiresAt)?.let { it > System.currentTimeMillis() } == true)
        binding.btnShare.visibility = if (active) View.VISIBLE else View.GONE
        // Name and email come from the stored session, not the subscription, with the same
        // fallback chain as renderCustomerLoading.
        val session = customerStore.restore()
        binding.tvProfileUsername.text = session?.name?.takeIf { it.isNotBlank() }
            ?: session?.email?.takeIf { it.isNotBlank() }
            ?: getString(R.string.profile_client)
        // A server plan name wins; without one the label follows the trial flag.
        binding.tvProfilePlan.text = subscription.plan?.name ?: getString(
            if (subscription.trial) R.string.profile_trial else R.string.profile_premium
        )
        // Known states match case-insensitively; any other state is shown as its raw text
        // upper-cased.
        binding.tvProfileStatus.text = when (subscription.state.lowercase(Locale.ROOT)) {
            "active" -> getString(R.string.profile_active)
            "expired" -> getString(R.string.profile_expired)
            "blocked" -> getString(R.string.profile_blocked)
            "inactive" -> getString(R.string.profile_inactive)
            "trial" -> getString(R.string.profile_trial_status)
            else -> subscription.state.uppercase(Locale.getDefault())
        }
        // Null when expiresAt is missing or unparseable, which yields the no-expiration text and a
        // dash for days.
        val expiration = parseIsoUtc(subscription.expiresAt)
        binding.tvExpiration.text = expiration?.let {
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(it))
        } ?: getString(R.string.profile_no_expiration)
        binding.tvDaysRemaining.text = expiration?.let {
            // Remaining time is clamped at zero and truncated to whole days: 36 hours left gives
            // 1, a past date gives 0.
            val days = TimeUnit.MILLISECONDS.toDays((it - System.currentTimeMillis()).coerceAtLeast(0))
            // The plural quantity is capped to fit the Int that getQuantityString takes, while the
            // formatted argument keeps the full Long.
            resources.getQuantityString(R.plurals.profile_days_remaining, days.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), days)
        } ?: "—"
        // Shows at least 1 even when the server reports zero or less.
        binding.tvConnections.text = subscription.maxConnections.coerceAtLeast(1).toString()
    }

    private fun renderLegacyLoading(username: String) {
        binding.tvProfileUsername.text = username.ifBlank { getString(R.string.profile_client) }
        binding.tvProfilePlan.text = getString(R.string.profile_premium)
        binding.tvProfileStatus.text = getString(R.string.profile_updating)
        binding.tvExpiration.text = "—"
        binding.tvDaysRemaining.text = "—"
        binding.tvConnections.text = "—"
    }

    private fun renderLegacy(snapshot: AccountSnapshot) {
        binding.btnShare.visibility = View.GONE
        binding.tvProfileUsername.text = snapshot.username
        binding.tvProfilePlan.text = if (snapshot.isTrial) getString(R.string.profile_trial) else getString(R.string.profile_premium)
        // Seconds outside 1..MAX_SUPPORTED_EPOCH_SECONDS, including zero and negatives, mean no
        // expiration; multiplyExact yields null instead of a wrapped value on overflow.
        val expirationMillis = snapshot.expirationEpochSeconds
            ?.takeIf { it in 1..MAX_SUPPORTED_EPOCH_SECONDS }
            ?.let { try { Math.multiplyExact(it, 1000L) } catch (error: ArithmeticException) { null } }
        val expired = expirationMillis?.let { it < System.currentTimeMillis() } == true
        // Expiry overrides the server status: a past date shows expired even when status says
        // Active, and a missing date never counts as expired.
        binding.tvProfileStatus.text = when {
            expired -> getString(R.string.profile_expired)
            snapshot.status.equals("Active", ignoreCase = true) -> getString(R.string.profile_active)
            else -> snapshot.status?.takeIf { it.isNotBlank() }?.uppercase(Locale.getDefault()) ?: getString(R.string.profile_updating)
        }
        binding.tvExpiration.text = expirationMillis?.let {
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(it))
        } ?: getString(R.string.profile_no_expiration)
        binding.tvDaysRemaining.text = expirationMillis?.let {
            val days = TimeUnit.MILLISECONDS.toDays((it - System.currentTimeMillis()).coerceAtLeast(0))
            resources.getQuantityString(R.plurals.profile_days_remaining, days.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), days)
        } ?: "—"
        // Active 2 and max 3 give "2 / 3"; a single known value shows alone, and none gives a
        // dash.
        val connections = listOfNotNull(snapshot.activeConnections?.toString(), snapshot.maxConnections?.toString()).joinToString(" / ")
        binding.tvConnections.text = connections.ifBlank { "—" }
    }

    private fun configureCommercialActions() {
        val customerSession = customerStore.restore()
        binding.btnRenew.visibility = View.VISIBLE
        binding.btnRenew.text = if (customerSession != null) {
            getString(R.string.renew_or_change_plan)
        } else {
            getString(R.string.connect_customer_account)
        }
        binding.btnRenew.setOnClickListener {
            if (customerStore.token() != null) {
                SafeActivityLauncher.launch(this, Intent(this, PlansActivity::class.java), "profile_plans_launch")
            } else {
                Toast.makeText(this, R.string.customer_account_required, Toast.LENGTH_LONG).show()
                SafeActivityLauncher.launch(this, Intent(this, LoginActivity::class.java), "profile_customer_login_launch")
            }
        }
        binding.btnSupport.visibility = View.VISIBLE
        binding.btnSupport.setOnClickListener { SupportChannelDialog.show(this) }
    }

    private fun shareZalrevan() {
        // Without a customer token nothing is fetched; a toast explains and the method returns.
        val token = customerStore.token() ?: run {
            Toast.makeText(this, "Entre com sua conta de cliente para acessar a indicação.", Toast.LENGTH_LONG).show()
            return
        }
        // Disabled so repeated presses cannot start overlapping fetches; the finally block
        // re-enables it on every outcome.
        binding.btnShare.isEnabled = false
        lifecycleScope.launch {
            try {
                val referral = CustomerApiGateway.referral(token)
                // The dialog receives a share URL built from the URL-encoded shareText, and the
                // message includes the referral code.
                TvCompanionDialog.show(
                    this@ProfileActivity,
                    "Indique e ganhe 7 dias",
                    "https://wa.me/?text=" + Uri.encode(referral.shareText),
                    "Cada novo cliente indicado que assinar e tiver o pagamento confirmado rende 7 dias grátis. Uma vez por indicado.\n\nSeu código: ${referral.code}\n\nLeia o QR Code para compartilhar pelo WhatsApp no celular."
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toast.makeText(this@ProfileActivity, "Não foi possível carregar sua indicação. Tente novamente.", Toast.LENGTH_LONG).show()
            } finally {
                binding.btnShare.isEnabled = true
            }
        }
    }

    private fun confirmLogout() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.logout_title)
            .setMessage(R.string.logout_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.logout_action) { _, _ -> logout() }
            .show()
    }

    private fun logout() {
        // Remote logout is fire-and-forget; its errors are swallowed and local clearing does not
        // wait for it.
        customerStore.token()?.let { token ->
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch { runCatching { CustomerApiGateway.logout(token) } }
        }
        // Every local session, account cache and content cache is cleared before login is shown.
        CustomerSessionStore(applicationContext).clear()
        SessionStore(applicationContext).clear()
        accountStore.clear()
        ApiClient.clear()
        ScreenApiGateway.clearSession()
        ContentRepository.clearCache()
        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK drops the existing back stack, so Back cannot return to
            // screens of the old session.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The activity finishes only when the launcher reports that login started.
        if (SafeActivityLauncher.launch(this, intent, "profile_logout_launch")) finish()
    }

    /**
     * Returns epoch milliseconds for ISO-style text ending in Z or a signed hh:mm offset, or null
     * for anything else, including blank input.
     */
    private fun parseIsoUtc(raw: String?): Long? {
        val input = raw?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // SimpleDateFormat's Z pattern reads offsets like +0300, so a trailing +03:00 loses its
        // colon within the last six characters; text ending in Z or lacking such an offset passes
        // unchanged.
        val normalized = if (
            input.endsWith("Z") ||
            !input.matches(Regex(".*[+-]\\d{2}:\\d{2}$"))
        ) {
            input
        } else {
            input.substring(0, input.length - 6) +
                input.substring(input.length - 6).replace(":", "")
        }
        // Each family tries milliseconds first, then whole seconds; text with no zone matches
        // neither and gives null.
        val patterns = if (normalized.endsWith("Z")) {
            arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        } else {
            arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ")
        }
        patterns.forEach { pattern ->
            runCatching {
                val format = SimpleDateFormat(pattern, Locale.US).apply {
                    // Non-lenient parsing rejects out-of-range fields, such as month 13, instead
                    // of rolling them over.
                    isLenient = false
                    // The quoted 'Z' is matched as a plain letter and carries no zone, so UTC is
                    // set explicitly; offset patterns take their zone from the text.
                    if (pattern.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
                }
                format.parse(normalized)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    companion object {
        /**
         * Upper bound on legacy expiration seconds accepted by renderLegacy.
         */
        private const val MAX_SUPPORTED_EPOCH_SECONDS = 253_402_300_799L
    }
}

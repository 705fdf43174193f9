/*
 * Runs the TV login screen, which has two ways in: typed phone/e-mail and password through
 * doCustomerLogin, or a QR flow whose TvQrLogin callback calls acceptQrLogin. Both save the
 * customer session and fetch the linked streaming credentials. Both then call
 * completeStreamingLogin, which authenticates the repository, saves the credentials in
 * SessionStore and opens MainActivity. The shared loginJob lets only one flow run at a time, and
 * setBusy locks and unlocks the controls around it.
 */
package com.zalrevan.app.ui.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.MainActivity
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.HomeStartupSnapshot
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivityLoginBinding
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : TvActivity() {

    companion object {
        private const val TV_SELF_STYLED_FOCUS_TAG = "zalrevan:self_styled_focus"
    }

    private lateinit var binding: ActivityLoginBinding
    /**
     * Holds the single login coroutine in flight; both entry points return early while it is
     * active, and their finally blocks clear it.
     */
    private var loginJob: Job? = null
    private val repository = ContentRepository()
    private val sessionStore by lazy { SessionStore(applicationContext) }
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    /**
     * Built on first use; its callback passes a finished customer auth to acceptQrLogin.
     */
    private val qrLogin by lazy { TvQrLogin(this) { auth -> acceptQrLogin(auth) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Done on the keyboard submits the form; returning true consumes the action, and other
        // actions fall through.
        binding.etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doCustomerLogin()
                true
            } else {
                false
            }
        }

        binding.btnLogin.setOnClickListener { doCustomerLogin() }
        binding.btnRecoverPassword.setOnClickListener {
            startActivity(Intent(this, RecoveryActivity::class.java))
        }
        // Create account opens the registration screen (which also resends a phone code); the QR
        // button opens the QR flow.
        binding.btnCreateAccount.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }
        binding.btnQrLogin.setOnClickListener { qrLogin.show() }
        configureTvLoginFocus()

        // Foco inicial no botao QR Login
        binding.btnQrLogin.requestFocus()

        // D-pad down no campo de senha vai para o botao Entrar
        binding.etPassword.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                // Returns the result of requestFocus, so the key is consumed only when focus
                // actually moved; every other key returns false.
                binding.btnLogin.requestFocus()
            } else false
        }
    }

    /** Marca as views com estilo de foco proprio e desativa o destaque padrao. */
    private fun configureTvLoginFocus() {
        listOf(
            binding.etUsername,
            binding.etPassword,
            binding.btnLogin,
            binding.btnCreateAccount
        ).forEach { view ->
            view.tag = TV_SELF_STYLED_FOCUS_TAG
            // defaultFocusHighlightEnabled exists only from API 26 (O), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.defaultFocusHighlightEnabled = false
            }
        }
    }

    /** Entrada principal: autentica conta e resolve/recupera o acesso vinculado. */
    private fun doCustomerLogin() {
        // Ignores repeated presses while a login is still running.
        if (loginJob?.isActive == true) return

        // The login is trimmed but the password is not, so spaces inside a password are kept.
        val login = binding.etUsername.text?.toString()?.trim().orEmpty()
        val password = binding.etPassword.text?.toString().orEmpty()
        if (login.isBlank() || password.isBlank()) {
            showError("Informe celular/e-mail e senha.")
            return
        }

        setBusy(true)
        val launchedJob = lifecycleScope.launch {
            try {
                // Reads the cached customer id and streaming access before customerStore.save
                // overwrites the session; the access store is read only when a customer id is
                // cached.
                val cachedCustomerId = customerStore.restore()?.customerId
                val cachedAccess = if (cachedCustomerId == null) {
                    null
                } else {
                    withContext(Dispatchers.IO) { sessionStore.restore() }
                }

                val auth = CustomerApiGateway.login(login, password)
                val savedCustomer = customerStore.save(auth)
                if (!savedCustomer) {
                    throw IllegalStateException("Nao foi possivel salvar a sessao da conta")
                }

                // Wraps the access call so a failure here can still fall back to the cached access
                // below.
                val accessResult = runCatching {
                    CustomerApiGateway.access(auth.token)
                }
                val access = accessResult.getOrElse { error ->
                    val canReuseCachedAccess = cachedCustomerId != null &&
                        auth.customer?.id == cachedCustomerId &&
                        cachedAccess != null
                    if (!canReuseCachedAccess) throw error
                    cachedAccess
                }

                // A null access means the account has no streaming link; the user sees the message
                // without navigating, and the finally block still clears the busy state.
                if (access == null) {
                    showError(
                        "Sua conta foi autenticada, mas nenhum acesso de streaming esta vinculado a ela. " +
                            "Se voce acabou de se cadastrar, conclua a confirmacao pelo WhatsApp."
                    )
                    return@launch
                }

                completeStreamingLogin(access.username, access.password)
            } catch (error: CancellationException) {
                throw error
            } catch (error: CustomerApiException) {
                showError(customerError(error))
            } catch (error: Exception) {
                PerformanceTrace.error("customer_login_failed", error)
                showError("Nao foi possivel entrar na sua conta agora.")
            } finally {
                setBusy(false)
                loginJob = null
            }
        }
        // The guard checks isActive, so a job that already finished before this assignment never
        // blocks the next attempt.
        loginJob = launchedJob
    }

    /** Retorno do QR Login: a sessao de cliente ja foi criada, falta resolver acesso. */
    internal fun acceptQrLogin(auth: CustomerAuthResult) {
        // Uses the same guard as the typed login, so a QR result is dropped while any login is
        // running.
        if (loginJob?.isActive == true) return
        setBusy(true)
        val launchedJob = lifecycleScope.launch {
            try {
                val saved = customerStore.save(auth)
                if (!saved) throw IllegalStateException("Sessão não salva")
                // Unlike the typed path, there is no cached fallback; a null access counts as a
                // failure.
                val access = CustomerApiGateway.access(auth.token)
                    ?: throw IllegalStateException("Acesso ainda não vinculado")
                completeStreamingLogin(access.username, access.password)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                showError("Não foi possível concluir a entrada. Tente novamente ou use seu login.")
            } finally {
                setBusy(false)
                loginJob = null
            }
        }
        loginJob = launchedJob
    }

    override fun onStop() {
        // Closes the QR flow whenever the screen leaves the foreground.
        qrLogin.close()
        super.onStop()
    }

    private suspend fun completeStreamingLogin(username: String, password: String) {
        // Authenticates with the streaming credentials before saving them, so a failure here
        // persists nothing.
        repository.authenticate(username, password)
        val saved = withContext(Dispatchers.IO) {
            sessionStore.save(username, password)
        }
        if (!saved) {
            throw IllegalStateException("Nao foi possivel salvar a sessao neste aparelho")
        }
        // Starts the home snapshot only when the screen API is disabled.
        if (!ScreenApiGateway.enabled) {
            HomeStartupSnapshot.start(applicationContext)
        }
        // The activity can finish during the suspensions above, so navigation is skipped in that
        // case.
        if (!isFinishing && !isDestroyed) {
            navigateToMain()
        }
    }

    /**
     * Maps server error codes to messages; an unknown code is shown as it is.
     */
    private fun customerError(error: CustomerApiException): String = when (error.code) {
        "invalid_credentials" -> "Celular/e-mail ou senha incorretos."
        "too_many_attempts" -> "Muitas tentativas. Aguarde alguns minutos."
        "phone_verification_required" ->
            "Seu celular ainda precisa ser confirmado. Use Criar conta para reenviar o codigo."
        "access_unavailable" ->
            "O acesso de streaming esta temporariamente indisponivel. Tente novamente."
        "access_not_found" ->
            "Conta autenticada, mas sem acesso de streaming vinculado."
        "account_unavailable" -> "Esta conta nao esta disponivel."
        else -> "Nao foi possivel entrar: ${error.code}"
    }

    /**
     * Busy hides any old error and disables all inputs; releasing the busy state puts focus back
     * on the login button if the activity is still alive.
     */
    private fun setBusy(isBusy: Boolean) {
        if (isBusy) {
            binding.tvError.isVisible = false
        }

        binding.btnQrLogin.isEnabled = !isBusy
        binding.btnLogin.isEnabled = !isBusy
        binding.btnLogin.alpha = if (isBusy) 0.35f else 1f
        binding.etUsername.isEnabled = !isBusy
        binding.etPassword.isEnabled = !isBusy
        binding.progressLogin.isVisible = isBusy
        binding.btnCreateAccount.isEnabled = !isBusy
        if (!isBusy && !isFinishing && !isDestroyed) {
            binding.btnLogin.requestFocus()
        }
    }

    private fun showError(message: String) {
        // Does nothing once the activity is finishing or destroyed, because the views may be gone.
        if (isFinishing || isDestroyed) return
        binding.tvError.text = message
        binding.tvError.isVisible = true
    }

    private fun navigateToMain() {
        val opened = SafeActivityLauncher.launch(
            this,
            Intent(this, MainActivity::class.java),
            "login_main_launch"
        )
        // Closes the login screen only after MainActivity has launched; otherwise it stays open
        // and shows an error.
        if (opened) {
            finish()
        } else {
            showError("Nao foi possivel abrir o aplicativo. Tente novamente.")
        }
    }
}

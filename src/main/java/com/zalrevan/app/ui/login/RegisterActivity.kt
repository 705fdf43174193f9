/*
 * Runs a two-stage sign-up screen. The form sends name, phone, e-mail and password to
 * CustomerApiGateway.register, and the returned requestToken switches the screen to code entry.
 * That token is the only state linking the two stages: it survives recreation through the
 * saved-instance bundle, is replaced on each resend and is cleared once a code is confirmed.
 * Confirmation then resolves streaming credentials, authenticates the repository, saves both
 * stores and starts MainActivity as a fresh task. Every network call is wrapped in busy(true) and
 * busy(false), and every outcome is reported through status().
 */
package com.zalrevan.app.ui.login

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerAuthResult
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivityRegisterBinding
import com.zalrevan.app.util.TvActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class RegisterActivity : TvActivity() {
    private lateinit var binding: ActivityRegisterBinding
    private lateinit var phoneInput: CountryPhoneInput
    /**
     * A non-null value means a code was requested and the code-entry stage applies. verify and
     * resend fall back to recoverVerification when it is null.
     */
    private var requestToken: String? = null
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    private val sessionStore by lazy { SessionStore(applicationContext) }
    /**
     * This is built with the activity instance, unlike the lazily created stores, because it takes
     * no Context.
     */
    private val repository = ContentRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank saved token is treated as absent, so a restored empty string lands on the
        // registration form instead of the code stage.
        requestToken = savedInstanceState?.getString(KEY_REQUEST_TOKEN)?.takeIf { it.isNotBlank() }
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        phoneInput = CountryPhoneInput(this, binding.etPhone)
        binding.btnBack.setOnClickListener { finish() }
        binding.btnRegister.setOnClickListener { register() }
        binding.btnVerify.setOnClickListener { verify() }
        binding.btnResend.setOnClickListener { resend() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key is written only when a token exists. A missing key reads back as null in
        // onCreate.
        requestToken?.let { outState.putString(KEY_REQUEST_TOKEN, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Visibility is chosen here, after onCreate has restored the token, so a recreated
        // activity reopens on the stage it was showing.
        val waitingForCode = requestToken?.isNotBlank() == true
        binding.registerFields.visibility = if (waitingForCode) View.GONE else View.VISIBLE
        binding.verificationFields.visibility = if (waitingForCode) View.VISIBLE else View.GONE
        // This forces the spinner and buttons into the idle state, whatever the layout defaults
        // are.
        busy(false)
        if (waitingForCode) {
            status("Digite o código recebido ou toque em Reenviar código para solicitar outro.")
        }
    }

    /**
     * verify and resend call this when there is no token. It returns to the form so the user can
     * resubmit the same data and receive a new token.
     */
    private fun recoverVerification() {
        binding.registerFields.visibility = View.VISIBLE
        binding.verificationFields.visibility = View.GONE
        busy(false)
        status(
            "Não foi possível recuperar a solicitação. Confirme os mesmos dados de cadastro para solicitar outro código. Sua conta não será excluída.",
            error = true
        )
    }

    private fun register() {
        val name = binding.etName.textValue()
        // A null phone ends the attempt without any status message from this method.
        val phone = phoneInput.value() ?: return
        val email = binding.etEmail.textValue()
        val password = binding.etPassword.text?.toString() ?: ""
        val confirmation = binding.etPasswordConfirm.text?.toString() ?: ""
        // Only length and an '@' are checked, so a name like "Al" with "a@b" passes. The server
        // codes invalid_name and invalid_email are mapped in errorText.
        if (name.length < 2 || !email.contains('@')) {
            status("Confira nome, celular e e-mail.", error = true)
            return
        }
        // No upper length bound is checked here, although the invalid_password message mentions
        // 128 characters.
        if (password.length < 8 || password != confirmation) {
            status("A senha precisa ter pelo menos 8 caracteres e as duas senhas devem ser iguais.", error = true)
            return
        }
        // All three buttons are disabled so a second tap cannot start a parallel request. The
        // finally block re-enables them whatever the outcome.
        busy(true)
        lifecycleScope.launch {
            try {
                val challenge = CustomerApiGateway.register(name, phone, email, password)
                // The token is stored before the views switch, so a rotation just after this still
                // restores the code stage.
                requestToken = challenge.requestToken
                binding.registerFields.visibility = View.GONE
                binding.verificationFields.visibility = View.VISIBLE
                binding.etCode.requestFocus()
                // This clears any code typed for an earlier challenge.
                binding.etCode.text?.clear()
                status(VerificationMessage.sent(challenge))
            } catch (error: CustomerApiException) {
                status(errorText(error), error = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status("Não foi possível criar a conta agora.", error = true)
            } finally {
                busy(false)
            }
        }
    }

    private fun verify() {
        val token = requestToken ?: run {
            recoverVerification()
            return
        }
        // Non-digits are dropped before counting. For example, "123 456" becomes "123456" and
        // passes, while "12a45" leaves four digits and is rejected.
        val code = binding.etCode.text?.toString()?.filter(Char::isDigit).orEmpty()
        if (code.length != 6) {
            status("Digite o código de 6 dígitos.", error = true)
            return
        }
        busy(true)
        lifecycleScope.launch {
            try {
                val auth = CustomerApiGateway.confirmVerification(token, code)
                // The account session is saved right after confirmation, so it is kept even if the
                // streaming steps below fail. activateStreaming saves it again on success.
                customerStore.save(auth)
                // The token is cleared once the code is accepted, so a later verify or resend tap
                // leads to recoverVerification instead of reusing it.
                requestToken = null
                // Prefer fresh access, then the credentials from the auth result, then a trial retry.
                val credentials = runCatching { CustomerApiGateway.access(auth.token) }.getOrNull()
                    ?: auth.streamingCredentials
                    ?: CustomerApiGateway.retryTrial(auth.token)
                // This is null only when access failed or returned null, the auth result had no
                // credentials, and retryTrial also returned null. An exception from retryTrial is
                // not caught by runCatching and reaches the catch blocks below.
                if (credentials == null) {
                    status(
                        "Conta confirmada, mas o acesso de streaming ainda não ficou disponível. " +
                            "Tente entrar novamente em alguns segundos.",
                        error = true
                    )
                    // The finally block still runs after this return, so busy(false) re-enables
                    // the buttons.
                    return@launch
                }
                activateStreaming(auth, credentials)
            } catch (error: CustomerApiException) {
                status(errorText(error), error = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status("Não foi possível confirmar o código.", error = true)
            } finally {
                busy(false)
            }
        }
    }

    /**
     * Order matters here. If repository authentication throws, nothing is saved and verify reports
     * the error. A false from sessionStore.save becomes an IllegalStateException, which shows the
     * generic confirmation message, not the text given to check.
     */
    private suspend fun activateStreaming(auth: CustomerAuthResult, credentials: SessionStore.Credentials) {
        repository.authenticate(credentials.username, credentials.password)
        check(sessionStore.save(credentials.username, credentials.password)) { "Não foi possível salvar o acesso" }
        customerStore.save(auth)
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK removes this screen and everything beneath it,
                // so Back from MainActivity cannot return to sign-up.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
        finish()
    }

    private fun resend() {
        val token = requestToken ?: run {
            recoverVerification()
            return
        }
        busy(true)
        lifecycleScope.launch {
            try {
                // Each resend replaces the token, so later verify taps submit against the newest
                // challenge.
                val challenge = CustomerApiGateway.resendVerification(token)
                requestToken = challenge.requestToken
                binding.etCode.text?.clear()
                status(VerificationMessage.sent(challenge))
            } catch (error: CustomerApiException) {
                status(errorText(error), error = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status("Não foi possível reenviar o código.", error = true)
            } finally {
                busy(false)
            }
        }
    }

    /**
     * A value of true means a request is running: the spinner shows and all three buttons are
     * disabled.
     */
    private fun busy(enabled: Boolean) {
        binding.progress.visibility = if (enabled) View.VISIBLE else View.GONE
        binding.btnRegister.isEnabled = !enabled
        binding.btnVerify.isEnabled = !enabled
        binding.btnResend.isEnabled = !enabled
    }

    private fun status(message: String, error: Boolean = false) {
        binding.tvStatus.text = message
        binding.tvStatus.visibility = View.VISIBLE
        // The scroll is posted so the rectangle uses the view's size after the new text is laid
        // out. Running it immediately could use the old width and height.
        binding.tvStatus.post {
            binding.tvStatus.requestRectangleOnScreen(
                Rect(0, 0, binding.tvStatus.width, binding.tvStatus.height),
                false,
            )
        }
        // Screen readers hear each status, including success messages that show no dialog.
        binding.tvStatus.announceForAccessibility(message)
        // Errors also open a dialog. It is skipped while the activity is finishing, so no dialog
        // is attached to a closing window.
        if (error && !isFinishing) {
            AlertDialog.Builder(this)
                .setTitle("Verificação da conta")
                .setMessage(message)
                .setPositiveButton("Entendi", null)
                .apply {
                    // The extra button appears only for messages containing "VERIFICAR", which
                    // errorText produces for needsChannel codes, and only when the package name
                    // does not end in ".tv".
                    if (message.contains("VERIFICAR") && !packageName.endsWith(".tv")) {
                        setNeutralButton("Abrir WhatsApp") { _, _ ->
                            runCatching {
                                startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/550000000000?text=VERIFICAR"))
                                )
                            }.onFailure {
                                // If no app can open the link, startActivity throws, and
                                // runCatching turns that into a long toast with the same
                                // instruction.
                                Toast.makeText(
                                    this@RegisterActivity,
                                    "Abra o WhatsApp e envie VERIFICAR para (00) 0000-0000.",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    }
                }
                .show()
        }
        // The colour follows the error flag and is set on every call, so a later success message
        // loses the error colour.
        binding.tvStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (error) R.color.error_cinematic else R.color.text_secondary
            )
        )
    }

    /**
     * needsChannel is checked before the code table, so it takes precedence for any code it
     * accepts. Unlisted codes fall through to a message that shows the raw code.
     */
    private fun errorText(e: CustomerApiException): String = when {
        VerificationMessage.needsChannel(e.code) -> "No celular, envie VERIFICAR ao WhatsApp da ExampleTV: (00) 0000-0000, pelo mesmo número do cadastro. Aguarde a resposta e tente novamente aqui. Se usa Telegram, confirme seu telefone no @ExampleTVBot."
        else -> when (e.code) {
        "invalid_code" -> "Código inválido. Confira e tente novamente."
        "verification_invalid" -> "Código inválido. Confira e tente novamente."
        "verification_expired" -> "Código expirado. Toque em reenviar."
        "too_many_attempts" -> "Aguarde alguns minutos antes de solicitar outro código. Confira também a conversa com a ExampleTV."
        "verification_rate_limited" -> "Aguarde alguns minutos antes de solicitar outro código. Confira também a conversa com a ExampleTV."
            "verification_delivery_rejected" -> "O código não foi enviado. Seu cadastro foi preservado. Confira a conversa com a ExampleTV e tente novamente em instantes."
        "verification_channel_unavailable" -> "O código não foi enviado. Seu cadastro foi preservado. Confira a conversa com a ExampleTV e tente novamente em instantes."
        "account_exists" -> "Já existe uma conta com esses dados. Use Entrar."
        "phone_already_registered" -> "Já existe uma conta com esses dados. Use Entrar."
        "identity_conflict" -> "Este celular ou e-mail já está vinculado a outra conta."
        "phone_already_verified" -> "Seu telefone já está confirmado. Volte e toque em Entrar usando seu e-mail ou celular e sua senha."
        "invalid_verification" -> "Esta solicitação não está mais disponível. Volte ao cadastro e confirme os mesmos dados para solicitar outro código."
        "customer_exists" -> "Já existe uma conta com esses dados. Use Entrar."
        "email_already_registered" -> "Já existe uma conta com esses dados. Use Entrar."
        "trial_already_used" -> "Este número já utilizou o teste gratuito. Entre na conta para escolher um plano."
        "invalid_password" -> "A senha precisa ter entre 8 e 128 caracteres."
            "invalid_name" -> "Confira o nome informado."
            "invalid_phone" -> "Confira o país e o número completo."
            "invalid_email" -> "Confira o e-mail informado."
        else -> "Não foi possível concluir: ${e.code}"
        }
    }

    /**
     * Surrounding whitespace is trimmed and null text becomes an empty string, so the length
     * checks in register always receive a string.
     */
    private fun EditText.textValue() = text?.toString()?.trim().orEmpty()

    private companion object {
        // The same key is used for writing in onSaveInstanceState and for reading in onCreate.
        const val KEY_REQUEST_TOKEN = "registration_request_token"
    }
}

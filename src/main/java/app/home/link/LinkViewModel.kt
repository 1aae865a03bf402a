/*
 * Holds Compose state for a form that links the player to an email account and sends link requests
 * to the server. On creation, resetForm picks the starting mode from the shared session's account
 * name. The four submit methods clean and check the email and password, hash the password, and
 * send a request whose third field is null, "override", "retrieve" or "update". A success sets
 * status to SUCCESS and mode to Result. While a request is pending, the inProgress flag makes
 * further submit calls do nothing.
 */
package app.home.link

import android.util.Patterns
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.PasswordHasher
import app.network.ApiClient as ApiService
import model.LinkPlayerRequest as LinkRequest
import app.viewmodel.AppViewModel
import kotlinx.coroutines.launch

class LinkViewModel: ViewModel() {
    enum class Mode { Default, Update, Choice, Result }
    enum class Status { SUCCESS, BAD_CREDENTIALS }

    val email       = mutableStateOf("")
    val password    = mutableStateOf("")
    val status      = mutableStateOf<Status?>(null)
    val done        = mutableStateOf(false)
    /**
     * Assigned by resetForm: Update when the session reports an account name, Default otherwise.
     */
    lateinit var mode: MutableState<Mode>
    /**
     * Set before a request is launched and cleared once its response is handled; every submit
     * method returns silently while it is true.
     */
    private var inProgress = false

    init {
        resetForm()
    }

    private fun resetForm() {
        // Default is assigned first so mode is initialised even when gameInfo or accountName is
        // null; an accountName of "" or the literal text "null" also yields Default.
        mode = mutableStateOf(Mode.Default)
        AppViewModel.getInstance().gameInfo.value?.let { info ->
            // Mode is only chosen when the session reports an account name
            info.accountName?.let { name ->
                mode = if (name.isNotEmpty() && name != "null") mutableStateOf(Mode.Update)
                else mutableStateOf(Mode.Default)
            }
        }
        email.value = ""
        password.value = ""
    }

    private fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun stripWhitespace(email: String): String {
        return email.replace(Regex("\\s"), "")
    }

    fun resetSession() {
        resetForm()
        // resetForm reads gameInfo before loadGameInfo is called, so the chosen mode comes from
        // the session data already held.
        AppViewModel.getInstance().loadGameInfo()
    }

    fun deleteAccount() {
        viewModelScope.launch {
            ApiService.get().deleteAccount()
        }
    }

    fun link() {
        val strippedEmail = stripWhitespace(email.value)
        // Invalid or empty input makes the call return without touching status or mode, so the UI
        // gets no feedback from this method.
        if (!inProgress && strippedEmail.isNotEmpty() && isValidEmail(strippedEmail) && password.value.isNotEmpty()) {
            inProgress = true
            viewModelScope.launch {
                // Only the hashed password goes into the request; a null third field asks for a
                // plain link.
                val request = LinkRequest(strippedEmail, PasswordHasher.hash(password.value), null)
                val (result, error) = ApiService.get().submitLink(request)
                if (result != null) {
                    status.value = Status.SUCCESS
                    mode.value = Mode.Result
                } else error?.report()
                inProgress = false
            }
        }
    }

    fun override() {
        val strippedEmail = stripWhitespace(email.value)
        if (!inProgress && strippedEmail.isNotEmpty() && isValidEmail(strippedEmail) && password.value.isNotEmpty()) {
            inProgress = true
            viewModelScope.launch {
                val request = LinkRequest(strippedEmail, PasswordHasher.hash(password.value), "override")
                val (result, error) = ApiService.get().submitLink(request)
                if (result != null) {
                    status.value = Status.SUCCESS
                    mode.value = Mode.Result
                } else if (error != null) {
                    status.value = Status.BAD_CREDENTIALS
                    mode.value = Mode.Result
                }
                // Cleared only after the response is handled, so the form accepts a new submission
                // once this one finishes.
                inProgress = false
            }
        }
    }

    fun retrieve() {
        val strippedEmail = stripWhitespace(email.value)
        if (!inProgress && strippedEmail.isNotEmpty() && isValidEmail(strippedEmail) && password.value.isNotEmpty()) {
            inProgress = true
            viewModelScope.launch {
                val request = LinkRequest(strippedEmail, PasswordHasher.hash(password.value), "retrieve")
                val (result, error) = ApiService.get().submitLink(request)
                if (result != null) {
                    status.value = Status.SUCCESS
                    mode.value = Mode.Result
                } else if (error != null) {
                    status.value = Status.BAD_CREDENTIALS
                    mode.value = Mode.Result
                }
                inProgress = false
            }
        }
    }

    fun update() {
        val strippedEmail = stripWhitespace(email.value)
        if (!inProgress && strippedEmail.isNotEmpty() && isValidEmail(strippedEmail) && password.value.isNotEmpty()) {
            inProgress = true
            viewModelScope.launch {
                val request = LinkRequest(strippedEmail, PasswordHasher.hash(password.value), "update")
                val (result, error) = ApiService.get().submitLink(request)
                if (result != null) {
                    status.value = Status.SUCCESS
                    mode.value = Mode.Result
                } else if (error != null) {
                    status.value = Status.BAD_CREDENTIALS
                    mode.value = Mode.Result
                }
                inProgress = false
            }
        }
    }
}

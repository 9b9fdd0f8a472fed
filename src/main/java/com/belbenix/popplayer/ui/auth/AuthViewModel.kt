/*
 * Holds the login form state as Compose state and turns a login attempt into either an error
 * message or a one-shot success event. The screen edits username and password and calls login(),
 * which checks for blank fields synchronously and then calls the repository in viewModelScope. The
 * reply is classified by its userInfo: a rejection sets error, and an accepted active account is
 * emitted on loginSuccess. isLoading and error are the only state the screen reads while a request
 * runs.
 */
package com.belbenix.popplayer.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.popplayer.data.model.LoginResponse
import com.belbenix.popplayer.data.repository.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Camada de apresentação — apenas estado e intenções (dados vêm do [XtreamRepository]).
 */
class AuthViewModel(
    private val repository: XtreamRepository = XtreamRepository(),
) : ViewModel() {
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * Created with no replay, so a success emitted while nothing is collecting is not delivered to
     * a later collector.
     */
    private val _loginSuccess = MutableSharedFlow<LoginResponse>()
    val loginSuccess: SharedFlow<LoginResponse> = _loginSuccess.asSharedFlow()

    fun login() {
        // Returning here starts no request and leaves isLoading untouched.
        if (username.isBlank() || password.isBlank()) {
            error = "Por favor, preencha todos os campos"
            return
        }

        viewModelScope.launch {
            isLoading = true
            error = null
            try {
                val response = repository.login(username, password)
                val userInfo = response.userInfo
                when {
                    userInfo == null -> error = "Usuário ou senha inválidos"
                    userInfo.auth == 0 -> error = "Usuário ou senha inválidos"
                    // A null status fails this check, so it shows "Conta inativa"; a status of
                    // "Expired" gives "Conta Expired. Verifique sua assinatura."
                    !userInfo.status.equals("Active", ignoreCase = true) ->
                        error = "Conta ${userInfo.status ?: "inativa"}. Verifique sua assinatura."
                    else -> _loginSuccess.emit(response)
                }
            } catch (e: Exception) {
                // Rethrowing lets cancellation of viewModelScope end the coroutine instead of
                // being shown as a connection error.
                if (e is CancellationException) throw e
                error = "Erro ao conectar: ${e.message}"
            } finally {
                // Runs on success, error and cancellation alike.
                isLoading = false
            }
        }
    }
}

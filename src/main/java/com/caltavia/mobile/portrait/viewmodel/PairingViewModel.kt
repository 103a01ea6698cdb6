package com.caltavia.mobile.portrait.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltavia.mobile.portrait.data.Screen
import com.caltavia.mobile.portrait.data.ScreenRepository
import com.caltavia.mobile.portrait.network.PairingCode
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** How often, in seconds of the countdown, the code's status is asked for. */
private const val POLL_SECONDS = 3

/**
 * Pairs the player with a screen: a saved screen pairs it at once; otherwise it shows a code from
 * the server, counts its lifetime down, polls until an operator pairs it and asks for a new code
 * when the old one ends.
 */
class PairingViewModel(private val repository: ScreenRepository) : ViewModel() {
    private val _pairingCode = mutableStateOf<String?>(null)
    val pairingCode: State<String?> = _pairingCode

    private val _isPaired = mutableStateOf(false)
    val isPaired: State<Boolean> = _isPaired

    private val _remainingTime = mutableStateOf(0)
    val remainingTime: State<Int> = _remainingTime

    private val _errorMessage = mutableStateOf<String?>(null)
    val errorMessage: State<String?> = _errorMessage

    private val _localScreen = MutableStateFlow<Screen?>(null)
    val localScreen: StateFlow<Screen?> = _localScreen

    private var pairingJob: Job? = null

    init {
        resetPairing()
    }

    /** Clears the error and starts pairing over. */
    fun resetPairing() {
        pairingJob?.cancel()
        _errorMessage.value = null
        _pairingCode.value = null
        pairingJob = viewModelScope.launch { pair() }
    }

    private suspend fun pair() {
        repository.getSavedScreen()?.let {
            paired(it)
            return
        }
        try {
            while (true) {
                val code = repository.requestPairingCode()
                _pairingCode.value = code.code
                _remainingTime.value = code.expiresIn
                if (awaitPairing(code)) return
            }
        } catch (e: IOException) {
            _errorMessage.value = e.toString()
        } catch (e: HttpException) {
            _errorMessage.value = e.toString()
        }
    }

    /** Counts the code's lifetime down; true once it is paired, false when the code has ended. */
    private suspend fun awaitPairing(code: PairingCode): Boolean {
        for (left in code.expiresIn - 1 downTo 0) {
            delay(1000)
            _remainingTime.value = left
            if (left % POLL_SECONDS == 0) {
                val status = repository.getPairingStatus(code.code) ?: return false
                if (status.paired && status.screen != null) {
                    repository.saveScreen(status.screen)
                    paired(status.screen)
                    return true
                }
            }
        }
        return false
    }

    private fun paired(screen: Screen) {
        _localScreen.value = screen
        _isPaired.value = true
    }
}

class PairingViewModelFactory(private val repository: ScreenRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PairingViewModel(repository) as T
}

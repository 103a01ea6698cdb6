/*
 * Loads the paired screen's playlist and caches its files, exposing each stage as state flows that
 * the player UI reads. It waits on the pairing view model's screen flow for the first screen.
 * loadPlaylist then fetches through the repository and sets a message for an empty list. Otherwise
 * it downloads the files, reporting progress through cacheState, from which readyToPlay is
 * derived.
 */
package com.caltavia.mobile.portrait.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltavia.mobile.portrait.data.PlaylistItemUI
import com.caltavia.mobile.portrait.data.Screen
import com.caltavia.mobile.portrait.data.ScreenRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The paired screen's playlist: loaded once the pairing view model has a screen (from the server,
 * else the saved one), its files cached, and a message when there is nothing to play.
 */
class ScreenViewModel(
    appContext: Context,
    private val repository: ScreenRepository,
    pairingViewModel: PairingViewModel
) : AndroidViewModel(appContext as Application) {
    private val _screen = MutableStateFlow<Screen?>(null)
    val screen: StateFlow<Screen?> = _screen

    private val _playlistItems = MutableStateFlow<List<PlaylistItemUI>>(emptyList())
    val playlistItems: StateFlow<List<PlaylistItemUI>> = _playlistItems

    private val _playlistMessage = MutableStateFlow<String?>(null)
    val playlistMessage: StateFlow<String?> = _playlistMessage

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _cacheState = MutableStateFlow(CacheState())
    val cacheState: StateFlow<CacheState> = _cacheState

    /**
     * Shared eagerly so the value stays current with no collector; it starts false and follows
     * isReady from then on.
     */
    val readyToPlay: StateFlow<Boolean> =
        _cacheState.map { it.isReady }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // Suspends until the pairing side publishes a non-null screen and takes only that
            // first one; later changes to localScreen are not followed.
            val paired = pairingViewModel.localScreen.filterNotNull().first()
            _screen.value = paired
            loadPlaylist(paired.id)
        }
    }

    fun loadPlaylist(screenId: Int) {
        // Cancelling the previous load first keeps two loads from interleaving their writes to the
        // same flows.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            val items = repository.getPlaylist(screenId)
            _isLoading.value = false
            // Published before caching, then replaced at the end by the list with local paths
            // filled in.
            _playlistItems.value = items
            if (items.isEmpty()) {
                _playlistMessage.value = "No content assigned to this screen"
                return@launch
            }
            _playlistMessage.value = null
            _cacheState.value = CacheState(isCaching = true)
            // Each callback replaces the whole state; with four items the progress goes 25, 50,
            // 75, 100.
            _playlistItems.value = repository.cacheItems(items) {
                _cacheState.value = CacheState(isCaching = true, progress = it)
            }
            _cacheState.value = CacheState(progress = 100, isReady = true)
        }
    }
}

class ScreenViewModelFactory(
    private val appContext: Context,
    private val repository: ScreenRepository,
    private val pairingViewModel: PairingViewModel
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ScreenViewModel(appContext, repository, pairingViewModel) as T
}

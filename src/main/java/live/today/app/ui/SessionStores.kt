package live.today.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore

/**
 * 키별 ViewModelStore: 같은 키 객체면 기존 스토어를 돌려주고, 키가 바뀌면
 * 이전 스토어를 비운 뒤 새 스토어를 만든다.
 */
class SessionStores : ViewModel() {
    private var key: Any? = null
    private var store: ViewModelStore? = null

    fun storeFor(k: Any): ViewModelStore {
        store?.let { if (k === key) return it }
        store?.clear()
        key = k
        return ViewModelStore().also { store = it }
    }

    override fun onCleared() {
        store?.clear()
    }
}

// Stand-in for Google Play services' Cast module, which no host here has: Robolectric shadows that
// give one CastContext with no Cast device and no session.
package dk.galbeno.stubs

import android.content.Context
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(CastContext::class)
class ShadowCastContext {
    private val sessionManager = Shadow.newInstanceOf(SessionManager::class.java)

    @Implementation
    fun getSessionManager(): SessionManager = sessionManager

    @Implementation
    fun getMergedSelector(): MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
        .build()

    companion object {
        private val instance by lazy { Shadow.newInstanceOf(CastContext::class.java) }

        @JvmStatic
        @Implementation
        fun getSharedInstance(context: Context): CastContext = instance
    }
}

@Implements(SessionManager::class)
class ShadowSessionManager {
    /**
     * Listeners are dropped in this stub, so no session event ever reaches the app, whereas the
     * real SessionManager calls registered listeners as sessions start and end.
     */
    @Implementation
    fun <T : com.google.android.gms.cast.framework.Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) = Unit

    @Implementation
    fun <T : com.google.android.gms.cast.framework.Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) = Unit

    @Implementation
    fun endCurrentSession(stopCasting: Boolean) = Unit

    @Implementation
    fun getCurrentCastSession(): CastSession? = null
}

package dk.galbeno.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

// A FragmentActivity, since the Cast device dialog is shown as a fragment.
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before setContent so that the activity is initialised.
        super.onCreate(savedInstanceState)
        setContent { GalbeNoApp() }
    }
}

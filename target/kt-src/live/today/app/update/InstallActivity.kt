package live.today.app.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import live.today.app.R
import live.today.app.TodayApplication

// Shows nothing: hands the ready apk to the system installer, first sending
// the user to the "install unknown apps" setting if that isn't allowed yet.
class InstallActivity : ComponentActivity() {

    // The result code is ignored: on return the only question is whether the
    // permission is there now.
    private val allow: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // onCreate does not finish after launching settings, so this callback is what ends the
            // activity.
            if (packageManager.canRequestPackageInstalls()) install()
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the first creation acts; a restored instance does nothing.
        if (savedInstanceState != null) return
        // A downloaded file deleted since then counts as no update, so the user is told it is
        // gone.
        if (ready() == null) {
            Toast.makeText(this, R.string.upd_gone, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (packageManager.canRequestPackageInstalls()) {
            install()
            finish()
            return
        }
        Toast.makeText(this, R.string.upd_allow, Toast.LENGTH_LONG).show()
        try {
            allow.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
        } catch (_: ActivityNotFoundException) {
            // No settings screen for this permission: hand the apk to the
            // installer anyway.
            install()
            finish()
        }
    }

    private fun ready(): ReadyUpdate? =
        (application as TodayApplication).container.updates.ready.value?.takeIf { it.file.isFile }

    private fun install() {
        // ready() is read again because install can run later, from the settings callback.
        val update = ready() ?: return
        // The authority must match a FileProvider whose paths cover this file, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", update.file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.upd_no_installer, Toast.LENGTH_LONG).show()
        }
    }
}

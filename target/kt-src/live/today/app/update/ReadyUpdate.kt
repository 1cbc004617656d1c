package live.today.app.update

import java.io.File

// A release together with its downloaded apk file on disk.
data class ReadyUpdate(val release: Release, val file: File)

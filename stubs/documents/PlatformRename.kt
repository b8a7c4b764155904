// Stand-in for rename(2) behind android.system.Os.rename: under Robolectric libcore's native rename
// does nothing, so a file stayed under its temporary name. install() puts an Os in front of libcore's
// whose rename moves the file in one step, replacing the target, as rename does.
package ro.dorsaren.micropos.stubs

import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import libcore.io.ForwardingOs
import libcore.io.Libcore

object PlatformRename {
    private class RenamingOs(os: libcore.io.Os) : ForwardingOs(os) {
        override fun rename(oldPath: String, newPath: String) {
            try {
                Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (error: IOException) {
                throw ErrnoException("rename", OsConstants.ENOENT, error)
            }
        }
    }

    /** Idempotent; each Robolectric sandbox has its own Libcore. */
    fun install() {
        if (Libcore.os !is RenamingOs) Libcore.os = RenamingOs(Libcore.os)
    }
}

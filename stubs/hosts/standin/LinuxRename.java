// Device shadow for the Android host (stubs/hosts): Robolectric's libcore.io.Linux leaves rename undone,
// so Os.rename moves the file as the kernel would, replacing the target in one step.
package standin;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxRename extends ShadowLinux {
    @Implementation public void rename(String from, String to) throws ErrnoException {
        try { Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException e) { throw new ErrnoException("rename", OsConstants.EIO); }
    }
}

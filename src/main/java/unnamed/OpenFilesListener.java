/*
 * Handles files opened with the application through the macOS eawt open-files hook, installing the
 * first file as the license key when its name has the expected suffix. The old key file is
 * replaced, the license is rechecked, and the result is stored on the engine if one exists. On
 * success OpenFilesTask is queued on the event thread to hide the demo banners. Any exception is
 * printed and otherwise swallowed.
 */
package unnamed;

import com.apple.eawt.AppEvent.OpenFilesEvent;
import com.apple.eawt.OpenFilesHandler;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

final class OpenFilesListener implements OpenFilesHandler {

    final AirPlayRecorder window;

    OpenFilesListener(AirPlayRecorder window) {
        this.window = window;
    }

    public final void openFiles(OpenFilesEvent e) {
        try {
            List<File> files;
            if ((files = e.getFiles()) != null) {
                if (files.size() > 0) {
                    File licenseKeyFile;
                    File kf;
                    // Only the first file counts; its name must end with a suffix kept as a Base64
                    // constant.
                    if ((licenseKeyFile = files.get(0)) != null && licenseKeyFile.getName().endsWith(AirPlayRecorder.decodeBase64("LmFwcmtleQ=="))) {
                        if ((kf = AirPlayRecorder.licenseKeyFile()) != null) {
                            if (kf.exists()) {
                                // Deleting first matters because Files.copy with no options fails
                                // when the target already exists.
                                kf.delete();
                            } else {
                                kf.getParentFile().mkdirs();
                            }

                            Files.copy(licenseKeyFile.toPath(), kf.toPath());

                            boolean validLicense = AirPlayRecorder.hasValidLicense();
                            if (window.engine != null) {
                                window.engine.licensed = validLicense;
                            }

                            if (validLicense == true) {
                                EventQueue.invokeLater(new OpenFilesTask(this));
                            }
                        }
                    }
                }
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }
}

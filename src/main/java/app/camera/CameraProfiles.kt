/*
 * Maps a quality string to a frame size and bitrate, and builds an ordered list of fallback size
 * pairs. It also screens the device by manufacturer and model, and offers pure checks for
 * settling, frame-rate stability and rotation. An unknown quality string falls back to the
 * 1920x1080 size and the 8 Mbps bitrate. None of these methods keep state.
 */
package app.camera

import android.os.Build

/** Camera profile helpers with no Android camera-device dependency. */
object CameraProfiles {
    /** Devices excluded from camera use, keyed as "manufacturer|model" in lowercase. */
    private val blockedDevices: Set<String> = emptySet()

    fun resolutionFor(quality: String): Pair<Int, Int> = when (quality) {
        "standard" -> 1280 to 720
        "highest" -> 3840 to 2160
        else -> 1920 to 1080
    }

    fun bitrateFor(quality: String): Int = when (quality) {
        "standard" -> 6_000_000
        "highest" -> 16_000_000
        else -> 8_000_000
    }

    fun isCurrentDeviceAllowed(): Boolean {
        val m = Build.MANUFACTURER ?: ""
        val b = Build.MODEL ?: ""
        return isAllowedDevice(m, b)
    }

    /**
     * Trimming and lowercasing both parts makes matching ignore case and surrounding spaces, so "
     * Ab" and "CD " become "ab|cd".
     */
    fun isAllowedDevice(manufacturer: String, model: String): Boolean {
        val m = manufacturer.trim().lowercase()
        val b = model.trim().lowercase()
        val key = "$m|$b"
        return !blockedDevices.contains(key)
    }

    /** Fallback size combinations, most preferred first. */
    fun resolutionCandidates(quality: String): List<Pair<Pair<Int, Int>, Pair<Int, Int>>> {
        val first1080p = 1920 to 1080
        val first720p = 1280 to 720
        val first360p = 640 to 360

        val want1080p = 1920 to 1080
        val want720p = 1280 to 720

        val desired = resolutionFor(quality)
        val list = mutableListOf<Pair<Pair<Int, Int>, Pair<Int, Int>>>()
        // The wanted size paired with 1080p always comes first. "highest" gives six pairs:
        // 4K/1080p, 1080p/1080p, 4K/720p, 1080p/720p, 1080p/360p, 720p/360p. "standard" gives
        // five, skipping 1080p/360p. Any other string gives four.
        list.add(desired to first1080p)
        if (desired != want1080p) {
            list.add(want1080p to first1080p)
            list.add(desired to first720p)
            list.add(want1080p to first720p)
            if (desired != want720p) list.add(want1080p to first360p)
            list.add(want720p to first360p)
        } else {
            list.add(want1080p to first720p)
            list.add(want1080p to first360p)
            list.add(want720p to first360p)
        }
        return list
    }

    fun isSettled(firstFrameMs: Long, r3InactiveState: Int, minDelayMs: Long): Boolean {
        return firstFrameMs >= minDelayMs && r3InactiveState <= 0
    }

    fun isHighFrameRateStable(fpsUpper: Int, r3InactiveState: Int, elapsedMs: Long): Boolean {
        val isHighFrameRate = fpsUpper >= 30
        return isHighFrameRate && r3InactiveState == 0 && elapsedMs >= 5000L
    }

    fun rotationDelta(sensorOrientation: Int, displayRotationDegrees: Int): Int {
        val norm = { d: Int -> ((d % 360) + 360) % 360 }
        // norm maps any integer into 0..359. For example, sensor 90 with display 270 gives -180,
        // which wraps to 180.
        return ((norm(sensorOrientation) - norm(displayRotationDegrees)) % 360 + 360) % 360
    }
}

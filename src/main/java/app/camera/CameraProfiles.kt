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
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        return isAllowedDevice(manufacturer, model)
    }

    /**
     * Trimming and lowercasing both parts makes matching ignore case and surrounding spaces, so "
     * Ab" and "CD " become "ab|cd".
     */
    fun isAllowedDevice(manufacturer: String, model: String): Boolean {
        val normalizedManufacturer = manufacturer.trim().lowercase()
        val normalizedModel = model.trim().lowercase()
        val key = "$normalizedManufacturer|$normalizedModel"
        return !blockedDevices.contains(key)
    }

    /** Fallback size combinations, most preferred first. */
    fun resolutionCandidates(quality: String): List<Pair<Pair<Int, Int>, Pair<Int, Int>>> {
        val stream1080p = 1920 to 1080
        val stream720p = 1280 to 720
        val stream360p = 640 to 360

        val video1080p = 1920 to 1080
        val video720p = 1280 to 720

        val desired = resolutionFor(quality)
        val list = mutableListOf<Pair<Pair<Int, Int>, Pair<Int, Int>>>()
        // The wanted video size with a 1080p stream always comes first. "highest" gives six pairs:
        // 4K/1080p, 1080p/1080p, 4K/720p, 1080p/720p, 1080p/360p, 720p/360p. "standard" gives
        // five, skipping 1080p/360p. Any other string gives four.
        list.add(desired to stream1080p)
        if (desired != video1080p) {
            list.add(video1080p to stream1080p)
            list.add(desired to stream720p)
            list.add(video1080p to stream720p)
            if (desired != video720p) list.add(video1080p to stream360p)
            list.add(video720p to stream360p)
        } else {
            list.add(video1080p to stream720p)
            list.add(video1080p to stream360p)
            list.add(video720p to stream360p)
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

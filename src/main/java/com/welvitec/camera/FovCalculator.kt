/*
 * Turns the live zoom ratio of the active camera into a field-of-view scale relative to a chosen
 * main back lens. computeFov reads characteristics for every listed camera and their physical
 * sub-cameras through a per-process cache, converts them to CameraSpec and passes the map to
 * computeFovFromInfo. That method groups back-facing lenses, resolves the main lens, and then
 * either compares a standalone camera to the main lens directly or picks a physical-lens slot that
 * matches the zoom. makeFov forms the final scale and range-checks it. Every failure returns a Fov
 * with a null scale and a short reason code instead of throwing.
 */
package com.welvitec.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import app.camera.CameraSpec
import app.camera.ZoomRange
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max

/**
 * 手机逻辑摄像头 → FOV 比例（相对主摄=1.0）。
 *  1. 列出全部相机 + getPhysicalCameraIds 物理子镜头，建 focal/尺寸表
 *  2. 主摄 = 与逻辑相机参数一致的物理子镜头，否则取传感器面积最大的那枚
 *  3. 当前活动子镜头 = base 不超过 当前变焦×1.1 的最大 slot，否则取 base 最小的 slot
 *  4. scale = digitalZoom * lensRatio
 */
object FovCalculator {

    /**
     * Scale is non-null only when reason is "ok"; error results carry an empty lensId, kind
     * "unknown" and zero digital and lensRatio.
     */
    data class Fov(
        val scale: Double?,
        val reason: String,
        val lensId: String,
        val lensKind: String,
        val digital: Double,
        val lensRatio: Double,
        val detail: String,
    )

    private data class Spec(val focal: Double, val sensorW: Double, val sensorH: Double)
    /**
     * tanHalf is the longer sensor side divided by twice the focal length, so a larger value means
     * a wider view.
     */
    private data class Lens(
        val id: String, val kind: String, val tanHalf: Double,
        val focal: Double, val sensorW: Double, val sensorH: Double,
    ) {
        val sensorArea: Double get() = sensorW * sensorH
    }
    /**
     * base is the zoom ratio at which this lens is taken to start; baseFrom records whether it
     * came from the camera's own zoom range ("hal") or from geometry ("geo").
     */
    private data class Slot(val lens: Lens, val base: Double, val baseFrom: String)
    /**
     * Lenses keep insertion order and the first lens added for an id wins, so the order of
     * collection decides which spec is kept.
     */
    private class LogicalGroup(val lenses: LinkedHashMap<String, Lens>, val logicalSpecs: List<Spec>)

    // 相机特征进程内缓存，避免重复读取
    private val charCache = ConcurrentHashMap<String, CameraCharacteristics>()
    /**
     * Only successful lookups are cached; a lookup that throws yields null and is tried again on
     * the next call.
     */
    private fun chars(mgr: CameraManager, id: String): CameraCharacteristics? {
        charCache[id]?.let { return it }
        return runCatching { mgr.getCameraCharacteristics(id) }.getOrNull()?.also { charCache[id] = it }
    }

    private fun describeLens(lens: Lens) =
        "${lens.id}:${lens.kind}[f=${lens.focal}mm s=${lens.sensorW}x${lens.sensorH}mm tanHalf=${"%.3f".format(lens.tanHalf)}]"

    /**
     * Example: focal 5 mm on a 6.4x4.8 mm sensor gives tanHalf 6.4/10 = 0.64; against a main lens
     * of 0.64, values above 0.736 become ultraWide and values below 0.544 become tele.
     * Front-facing lenses are always "front", and with no main lens every other lens is "wide".
     */
    private fun buildLens(id: String, spec: CameraSpec, mainLens: Lens?): Lens? {
        val focal = spec.focal
        val sensorW = spec.sensorW
        val sensorH = spec.sensorH
        if (focal == null || focal <= 0.0 || sensorW == null || sensorH == null) return null
        // The value is the longer side, not the true diagonal; a single non-positive side still
        // passes if the other side is positive.
        val longerSide = max(sensorW, sensorH)
        if (longerSide <= 0.0) return null
        val tanHalf = longerSide / (2.0 * focal)
        // 与主摄 tanHalf 相比 ±15% 以外判为超广/长焦
        val kind = when {
            spec.lensFacing == CameraCharacteristics.LENS_FACING_FRONT -> "front"
            mainLens == null || mainLens.id == id -> "wide"
            tanHalf > mainLens.tanHalf * 1.15 -> "ultraWide"
            tanHalf < mainLens.tanHalf * 0.85 -> "tele"
            else -> "wide"
        }
        return Lens(id, kind, tanHalf, focal, sensorW, sensorH)
    }

    /**
     * Ignores non-back cameras. A camera without physical ids becomes a lens under its own id. For
     * a logical camera, its own spec is kept only as a match target, and each physical child found
     * in specs becomes a lens. Lenses are built without a main lens, so their kind is always
     * "wide" here.
     */
    private fun collectLenses(
        spec: CameraSpec,
        id: String,
        specs: Map<String, CameraSpec>,
        lenses: LinkedHashMap<String, Lens>,
        logicalSpecs: MutableList<Spec>,
    ) {
        if (spec.lensFacing != CameraCharacteristics.LENS_FACING_BACK) return
        if (spec.physicalIds.isEmpty()) {
            buildLens(id, spec, null)?.let { lenses.putIfAbsent(id, it) }
            return
        }
        spec.sensorSpec()?.let { logicalSpecs += it }
        spec.physicalIds.forEach { physicalId ->
            val physical = specs[physicalId] ?: return@forEach
            buildLens(physicalId, physical, null)?.let { lenses.putIfAbsent(physicalId, it) }
        }
    }

    /**
     * Tolerances are 0.05 mm for focal length and 0.1 mm for each sensor side.
     */
    private fun matchesLogicalSpec(logical: Spec, lens: Lens): Boolean =
        abs(logical.focal - lens.focal) < 0.05 &&
            abs(logical.sensorW - lens.sensorW) < 0.1 &&
            abs(logical.sensorH - lens.sensorH) < 0.1

    /**
     * Logical specs are tried in list order, and the first lens that matches one wins. Otherwise
     * the largest sensor area wins, and on a tie the first such lens in map order. An empty map
     * gives null.
     */
    private fun findMainLens(group: LogicalGroup): Lens? = group.lenses
        .takeIf { it.isNotEmpty() }
        ?.let { lenses ->
            group.logicalSpecs.firstNotNullOfOrNull { logicalSpec -> lenses.values.firstOrNull { matchesLogicalSpec(logicalSpec, it) } }
                ?: lenses.values.maxByOrNull { it.sensorArea }
        }

    /**
     * The session's logical spec goes first, so findMainLens tries it before any other logical
     * camera's spec.
     */
    private fun buildLogicalGroup(specs: Map<String, CameraSpec>, sessionId: String, info: CameraSpec): LogicalGroup? {
        val lenses = linkedMapOf<String, Lens>()
        val logicalSpecs = mutableListOf<Spec>()
        val logical = info.sensorSpec()
        if (info.physicalIds.isNotEmpty() && logical != null) {
            logicalSpecs += logical
        }
        var backCount = 0
        // Other back cameras are collected before the session camera, so with putIfAbsent their
        // entries take precedence for any shared lens id.
        for ((id, itInfo) in specs) {
            if (id != sessionId && itInfo.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                collectLenses(itInfo, id, specs, lenses, logicalSpecs)
                backCount++
            }
        }
        if (info.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            collectLenses(info, sessionId, specs, lenses, logicalSpecs)
            backCount++
        }
        // Null only when neither the session camera nor any other camera is back-facing; a front
        // session still gets a group of back lenses.
        if (backCount == 0) return null
        return LogicalGroup(lenses, logicalSpecs)
    }

    private fun CameraSpec.sensorSpec(): Spec? {
        val focal = focal
        val sensorW = sensorW
        val sensorH = sensorH
        if (focal == null || focal <= 0.0 || sensorW == null || sensorH == null || sensorW <= 0.0 || sensorH <= 0.0) return null
        return Spec(focal, sensorW, sensorH)
    }

    /**
     * Only the first advertised focal length is used. A missing facing becomes -1, physical ids
     * need API 28 and the zoom ratio range needs API 30.
     */
    private fun CameraCharacteristics.toCameraSpec(cameraId: String): CameraSpec {
        val lensFacing = get(CameraCharacteristics.LENS_FACING) ?: -1
        val focal = get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()?.toDouble()
        val size = get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val physicalIds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { physicalCameraIds.toList() }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        val zoomRange = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { ZoomRange(it.lower, it.upper) }
        } else {
            null
        }
        return CameraSpec(
            cameraId,
            lensFacing,
            focal,
            size?.width?.toDouble(),
            size?.height?.toDouble(),
            physicalIds,
            zoomRange,
        )
    }

    private fun describeSlot(slot: Slot) =
        "${slot.lens.id}:${slot.lens.kind}@${slot.base}(${slot.baseFrom})"

    /** zoom: 当前 zoomRatio (预览数字变焦倍率) */
    fun computeFovFromInfo(specs: Map<String, CameraSpec>, sessionId: String, zoom: Float?): Fov {
        val liveZoom = zoom ?: return errorResult("no_live_zoom")
        val info = specs[sessionId] ?: return errorResult("chars_unavailable")
        val group = buildLogicalGroup(specs, sessionId, info) ?: return errorResult("chars_unavailable")
        val mainLens = findMainLens(group) ?: return errorResult("main_lens_unresolved")
        // A tanHalf above 1.0 means the half-angle on the long side exceeds 45 degrees.
        if (mainLens.tanHalf > 1.0) {
            return errorResult("main_is_ultrawide", describeLens(mainLens))
        }
        val physicalIds = info.physicalIds
        if (physicalIds.isEmpty()) {
            // Example: main 0.64 and a tele standalone lens of 0.32 give lensRatio 2.0; at zoom
            // 1.5 the scale is 3.0.
            val singleLens = buildLens(sessionId, info, mainLens)
                ?: return errorResult("no_focal_length", describeLens(mainLens))
            if (singleLens.tanHalf > 1.0) {
                return errorResult("active_is_ultrawide", describeLens(singleLens))
            }
            return makeFov(singleLens, liveZoom.toDouble(), mainLens.tanHalf / singleLens.tanHalf, "standalone z=$liveZoom", mainLens)
        }

        val activeLenses = physicalIds.mapNotNull { physicalId ->
            specs[physicalId]?.let { buildLens(physicalId, it, mainLens) }
        }
        if (activeLenses.isEmpty()) return errorResult("active_lens_unresolved", describeLens(mainLens))

        val zoomRange = info.zoomRange
        // Uses the same 1.15 threshold as buildLens uses to label ultraWide.
        val hasUltraWideSlot = activeLenses.any { it.tanHalf > mainLens.tanHalf * 1.15 }
        // Without a zoom range, only a single physical id is accepted. With a range whose lower
        // bound is near 1 while an ultra-wide child exists, the code cannot tell which lens zoom
        // 1.0 refers to, so it gives up.
        if (zoomRange == null) {
            if (physicalIds.size > 1) return errorResult("zoom_range_unknown", describeLens(mainLens))
        } else if (zoomRange.lower > 0.99f && hasUltraWideSlot) {
            return errorResult("zoom_base_unclear", describeLens(mainLens) + " range=[${zoomRange.lower},${zoomRange.upper}]")
        }

        // 子镜头自带 HAL 变焦基准时用之，否则按与主摄的几何比例推算
        val slots = activeLenses.map { activeLens ->
            val halZoom = specs[activeLens.id]?.zoomRange?.takeIf { abs(it.lower - 1.0f) > 0.02f }
            if (halZoom != null) {
                Slot(activeLens, halZoom.lower.toDouble(), baseFrom = "hal")
            } else {
                Slot(activeLens, mainLens.tanHalf / activeLens.tanHalf, baseFrom = "geo")
            }
        }

        // Takes the highest base up to 10% above the zoom, otherwise the lowest base. Example:
        // bases 0.5, 1.0 and 3.0 at zoom 2.8 give a threshold of 3.08 and pick 3.0; at zoom 0.4
        // none qualify, so 0.5 is picked. Because digital is zoom/base and lensRatio is base, the
        // scale here equals the zoom, and the slot choice changes only the reported lens fields.
        val chosenSlot = slots.filter { it.base <= liveZoom * 1.1 }.maxByOrNull { it.base }
            ?: slots.minByOrNull { it.base }
            ?: return errorResult("active_lens_unresolved", describeLens(mainLens))

        val rangeText = zoomRange?.let { "[${it.lower},${it.upper}]" } ?: "none"
        val slotsText = "slots=" + slots.joinToString(",") { describeSlot(it) }
        val detail = "logical[${physicalIds.joinToString(" ")}] range=$rangeText $slotsText"
        return makeFov(chosenSlot.lens, liveZoom / chosenSlot.base, chosenSlot.base, "$detail z=$liveZoom", mainLens)
    }

    /**
     * A zero base makes digital infinite, which fails the finite check. Out-of-range results keep
     * their lens details but get a null scale.
     */
    private fun makeFov(chosen: Lens, digital: Double, lensRatio: Double, detail: String, main: Lens): Fov {
        val scale = digital * lensRatio
        val fullDetail = buildString {
            append(describeLens(main))
            append(" active=${describeLens(chosen)} $detail digital=$digital lensRatio=$lensRatio scale=$scale")
        }
        return if (!scale.isFinite() || scale < 0.2 || scale > 20.0) {
            Fov(null, "scale_out_of_range", chosen.id, chosen.kind, digital, lensRatio, fullDetail)
        } else {
            Fov(scale, "ok", chosen.id, chosen.kind, digital, lensRatio, fullDetail)
        }
    }

    private fun errorResult(reason: String, detail: String = ""): Fov =
        Fov(null, reason, "", "unknown", 0.0, 0.0, detail)

    /**
     * A missing manager or blank id gives "no_camera". Cameras whose characteristics cannot be
     * read are skipped without error.
     */
    fun computeFov(mgr: CameraManager?, activeCameraId: String?, zoom: Float?): Fov {
        if (mgr == null || activeCameraId == null || activeCameraId.isBlank()) return errorResult("no_camera")
        if (zoom == null) return errorResult("no_live_zoom")
        val ids = try {
            mgr.cameraIdList.toList()
        } catch (e: Throwable) {
            return errorResult("chars_unavailable")
        }
        val specs = LinkedHashMap<String, CameraSpec>()
        for (id in ids) {
            val characteristics = chars(mgr, id) ?: continue
            specs[id] = characteristics.toCameraSpec(id)
        }
        // 补齐逻辑相机下未单独列出的物理子镜头
        for (id in ids) {
            val physicalIds = specs[id]?.physicalIds ?: continue
            for (physicalId in physicalIds) {
                if (!specs.containsKey(physicalId)) {
                    chars(mgr, physicalId)?.let { specs[physicalId] = it.toCameraSpec(physicalId) }
                }
            }
        }
        // The active id must have readable characteristics, whether it was listed directly or
        // reached as a physical sub-camera.
        if (!specs.containsKey(activeCameraId)) return errorResult("chars_unavailable")
        return computeFovFromInfo(specs, activeCameraId, zoom)
    }
}

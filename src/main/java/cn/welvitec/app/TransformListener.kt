/*
 * Receives the end of an export and settles it through WatermarkModule. On a(), the output file
 * must exist and be non-empty, and WatermarkUtils.canDraw must accept the processor's configured
 * flag, its bitmap request count and the result fields l and q. Otherwise finishError reports all
 * five values under stage export_contract. On c(), the exception goes to finishError under stage
 * transformer.
 */
package cn.welvitec.app

import a4.Y0_2
import a4.k_2
import a4.u0_2
import a4.v0_2

import java.io.File

class TransformListener(
    private val output: File,
    private val frameProcessor: WatermarkFrameProcessor,
    private val module: WatermarkModule,
) : Y0_2.e_2 {
    override fun a(composition: k_2, exportResult: v0_2) {
        // Computed once, so the check and the error message report the same value.
        val outputValid = output.isFile && output.length() > 0
        val canDraw = WatermarkUtils.canDraw(
            frameProcessor.isConfigured(),
            frameProcessor.getBitmapRequestCount(),
            exportResult.l,
            exportResult.q,
            outputValid,
        )
        if (!canDraw) {
            module.finishError(
                output,
                IllegalStateException(
                    "watermark export contract violated: " +
                        "configured=${frameProcessor.isConfigured()} " +
                        "bitmapRequests=${frameProcessor.getBitmapRequestCount()} " +
                        "frames=${exportResult.l} " +
                        "conversion=${exportResult.q} " +
                        "outputValid=$outputValid",
                ),
                "export_contract",
            )
            return
        }
        module.finishSuccess(output)
    }

    override fun c(
        composition: k_2,
        exportResult: v0_2,
        exportException: u0_2,
    ) {
        module.finishError(output, exportException, "transformer")
    }
}

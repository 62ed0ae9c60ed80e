/*
 * Receives the end of an export and settles it through WatermarkModule. On onCompleted(), the
 * output file must exist and be non-empty, and WatermarkUtils.meetsExportContract must accept the
 * processor's configured flag, its bitmap request count and the result's video frame count and
 * conversion process. Otherwise finishError reports all five values under stage export_contract. On
 * onError(), the exception goes to finishError under stage transformer.
 */
package cn.welvitec.app

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import java.io.File

class TransformListener(
    private val output: File,
    private val frameProcessor: WatermarkFrameProcessor,
    private val module: WatermarkModule,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // Computed once, so the check and the error message report the same value.
        val outputValid = output.isFile && output.length() > 0
        val meetsContract = WatermarkUtils.meetsExportContract(
            frameProcessor.isConfigured(),
            frameProcessor.getBitmapRequestCount(),
            exportResult.videoFrameCount,
            exportResult.videoConversionProcess,
            outputValid,
        )
        if (!meetsContract) {
            module.finishError(
                output,
                IllegalStateException(
                    "watermark export contract violated: " +
                        "configured=${frameProcessor.isConfigured()} " +
                        "bitmapRequests=${frameProcessor.getBitmapRequestCount()} " +
                        "frames=${exportResult.videoFrameCount} " +
                        "conversion=${exportResult.videoConversionProcess} " +
                        "outputValid=$outputValid",
                ),
                "export_contract",
            )
            return
        }
        module.finishSuccess(output)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        module.finishError(output, exportException, "transformer")
    }
}

/*
 * Takes the first two array entries as nullable strings and passes them to PpRecordService as
 * title, then description. Null, empty or whitespace-only text is turned into null by the takeIf
 * checks.
 */
package com.welvitec.camera

private class RecordingFieldsHandler : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val title = args[0] as String?
    val description = args[1] as String?
    PpRecordService.setTitle(title.takeIf { !it.isNullOrBlank() })
    PpRecordService.setDescription(description.takeIf { !it.isNullOrBlank() })
  }
}

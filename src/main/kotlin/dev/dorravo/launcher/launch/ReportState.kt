package dev.dorravo.launcher.launch

/** Состояние отчёта о падении игры: сборка крэш-бандла и его отправка на сайт. */
data class ReportState(
    val instanceName: String,
    val exitCode: Int,
    val status: Status,
    val reportId: Int? = null,
    val localPath: String? = null,
    val summary: String? = null,
) {
    enum class Status { SENDING, SENT, PENDING, FAILED }
}

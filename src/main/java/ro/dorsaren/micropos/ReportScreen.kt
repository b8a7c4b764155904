package ro.dorsaren.micropos

/** A screen whose report period is chosen through [ReportPeriodDialog]. */
abstract class ReportScreen : LocalizedActivity() {
    abstract fun applyPeriod(preset: ReportPreset?, period: ReportPeriod)
}

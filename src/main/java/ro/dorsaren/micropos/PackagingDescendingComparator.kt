package ro.dorsaren.micropos

internal class PackagingDescendingComparator : Comparator<LegacyCatalog.PlannedArticle> {
    override fun compare(
        a: LegacyCatalog.PlannedArticle,
        b: LegacyCatalog.PlannedArticle
    ): Int = compareValues(b.source.row.packaging, a.source.row.packaging)
}

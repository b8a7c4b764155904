package ro.dorsaren.micropos

class ParentPresenceComparator : Comparator<LegacyCatalog.SourceCategory> {
    override fun compare(
        a: LegacyCatalog.SourceCategory,
        b: LegacyCatalog.SourceCategory
    ): Int = compareValues(a.parent.isNotEmpty(), b.parent.isNotEmpty())
}

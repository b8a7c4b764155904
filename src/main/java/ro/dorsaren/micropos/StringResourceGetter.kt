package ro.dorsaren.micropos

/**
 * Looks up string resource ids through the given activity's resources.
 */
internal class StringResourceGetter(
    private val activity: AdminCatalogActivity
) : (Int) -> String {
    override fun invoke(resId: Int): String = activity.getString(resId)
}

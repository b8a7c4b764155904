package ro.dorsaren.micropos

/** Document filter: a title resource and a fixed, hand-written WHERE
 *  predicate (never built from input). ALL excludes cart rows. */
enum class DocumentState(val title: Int, val predicate: String) {
  /**
   * Each predicate names alias s, so the query must alias its table s.
   */
  ISSUED(R.string.docs_issued, "s.state='issued'"),
  HELD(R.string.docs_held, "s.state='held'"),

  // Pending and review documents, labeled "needs verification".
  REVIEW(R.string.ui_needs_verification, "s.state IN ('pending','review')"),
  REJECTED(R.string.docs_rejected, "s.state='rejected'"),
  VOID(R.string.docs_void, "s.state='void'"),
  /**
   * SQL excludes NULL states here too.
   */
  ALL(R.string.docs_all, "s.state!='cart'")
}

package campaign

/**
 * Identity predicate, used as a filter so that only true values pass.
 */
internal object BooleanPassthrough : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean = value
}

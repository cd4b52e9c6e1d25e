package tv.own.owntv.features.live

/**
 * LazyColumn items adapter for the catch-up programme list that yields no value.
 */
object CatchupItemNoKey : (Any?) -> Nothing? {
    /**
     * Always returns null, whatever it is given, so every item gets the same null value.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}

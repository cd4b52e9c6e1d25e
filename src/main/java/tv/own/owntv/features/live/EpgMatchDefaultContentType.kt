package tv.own.owntv.features.live

/** Default content type for EPG match list items: none. */
public object EpgMatchDefaultContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so no entry gets its own content type.
     */
    public override fun invoke(item: Any?): Any? = null
}

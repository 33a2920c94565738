/*
 * Maps any string to a new empty list; the companion keeps a shared instance.
 */
package campaign

class StringToListMapper : (String) -> ArrayList<Any> {
    companion object {
        val listFactory = StringToListMapper()
    }

    override operator fun invoke(it: String): ArrayList<Any> {
        return ArrayList()
    }
}

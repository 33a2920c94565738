/*
 * Supplies whatever JsonFacade.createGson builds, through a function object shared as INSTANCE.
 */
package app.core

import com.talvotix.sdk.utils.JsonFacade

class GsonFactory : () -> Any {

    companion object {
        val INSTANCE = GsonFactory()
    }

    override fun invoke(): Any = JsonFacade.createGson()

}

/*
 * An ad base whose constructor calls getApplicationContext on the given context and keeps nothing.
 */
package app.ads.base;

import android.content.Context;

public class AppContextAdBase implements AdMarker {

    public AppContextAdBase(final Context context) {
        context.getApplicationContext();
    }
}

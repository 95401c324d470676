/*
 * Subclasses are set up through the chained withContext and withExtras calls and then run with
 * handle, which reads both fields; a handle call before they are set meets nulls.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Applies one cause that a promo sync service was started for, with the service as its context
 * and the intent's extras.
 */
public abstract class CauseHandler {

    protected Context context;
    protected Bundle extras;

    public CauseHandler withContext(Context context) {
        this.context = context;
        return this;
    }

    public CauseHandler withExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public abstract void handle();
}

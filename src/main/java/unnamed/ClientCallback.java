package unnamed;

import android.os.IInterface;

/**
 * The binder through which the promo service reaches back to an application that uses it.
 */
public interface ClientCallback extends IInterface {
}

/*
 * Keeps the context it is given in a private field.
 */
package helper;

import android.content.Context;

/**
 * Holds the application context for service work; the application creates one at start.
 */
public class ServiceHelper {
    private Context context;

    public ServiceHelper(Context context) {
        this.context = context;
    }
}

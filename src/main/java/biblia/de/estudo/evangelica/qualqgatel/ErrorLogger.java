package biblia.de.estudo.evangelica.qualqgatel;

import android.content.Context;
import android.util.Log;

public class ErrorLogger {
    public static final ErrorLogger pafronTalmo = new ErrorLogger();

    /** Writes the error to the Android log under the given tag. */
    public void logError(Context context, String tag, String where, String message) {
        Log.e(tag, where + ": " + message);
    }
}

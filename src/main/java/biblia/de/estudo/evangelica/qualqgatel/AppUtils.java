package biblia.de.estudo.evangelica.qualqgatel;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppUtils {
    public static final AppUtils pafronTalmo = new AppUtils();

    /** The app's one preferences file. */
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The text as shown in the given text mode. DEFAULT, the only mode, shows it unchanged. */
    public String convertText(String text, String mode) {
        return text;
    }

    /** A date stored as yyyy-MM-dd HH:mm:ss, in the device's locale; one that doesn't parse is kept. */
    public String formatDate(String date) {
        try {
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(stored.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}

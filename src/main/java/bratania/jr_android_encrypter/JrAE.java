package bratania.jr_android_encrypter;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class holds some constants of this library.
 */
public final class JrAE
{
    /**
     * The common name of the library.
     */
    public static final String LIB_NAME = "JR Android Encrypter";

    /**
     * The version name.
     */
    public static final String LIB_VERSION_NAME = "3.0.1";

    /**
     * Date of this release.
     */
    public static final Calendar RELEASE_DATE = new GregorianCalendar (2016, Calendar.AUGUST, 4);

    /**
     * The {@code TAG} log. Its length is at most 23 characters.
     *
     * @see android.util.Log#isLoggable(String, int)
     */
    public static final String TAG = "JRAE_B5D107CF_" + LIB_VERSION_NAME;

    /**
     * The UUID of this library.
     */
    public static final String UUID = "d9a18c5b-9c3d-4a9a-a985-5233f6186480";

    private JrAE ()
    {
    }
}

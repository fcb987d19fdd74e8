package bratania.android.res;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class contains common variables for this {@code res} library.
 */
public final class Res
{
    /**
     * Private constructor, so the class is never instantiated and only serves as a holder of
     * constants.
     */
    private Res()
    {
    }

    /**
     * This library's name: {@value}.
     */
    public static final String LIB_NAME = "Res";

    /**
     * Code name of this library.
     */
    public static final String LIB_CODE_NAME = "res";

    /**
     * This library's version name: {@value}.
     */
    public static final String LIB_VERSION_NAME = "5.0.1";

    /**
     * Release date of this version:
     * <ul>
     * <li>Year: 2016</li>
     * <li>Month: <strong>06</strong> (July)</li>
     * <li>Date: 13</li>
     * </ul>
     */
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2016, 6, 13);

    /**
     * {@code TAG} for log message.
     */
    public static final String TAG = "RES_F869B0AB_5.0.1";

    /**
     * The {@code UUID} of this library: {@value}.
     */
    public static final String UUID = "e1ef30a9-6dbb-414b-90dc-37dda77a7eda";
}

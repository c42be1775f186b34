/*
 * Builds test dates and decimals from text; the private constructor keeps the class from being
 * instantiated.
 */
package kd.mmc.om.business;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Values for the tests' data.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /**
     * Parses leniently in the local time zone; text that does not parse becomes an
     * IllegalArgumentException carrying that text.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static BigDecimal bd(String text) {
        return new BigDecimal(text);
    }
}

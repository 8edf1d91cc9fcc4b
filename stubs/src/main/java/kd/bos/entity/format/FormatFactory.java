/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FormatFactory {
    /** Currency: symbol, grouping and the set fraction digits; Date: the user's date pattern. */
    public static IFormat get(FormatTypes type) {
        if (type == FormatTypes.Currency) {
            return f -> {
                CurrencyFormat c = f.getCurrencyFormat();
                DecimalFormat df = new DecimalFormat(c.getCurrencySymbols().replace("'", "''") + "#,##0");
                df.setMinimumFractionDigits(c.getMinimumFractionDigits());
                df.setMaximumFractionDigits(c.getMinimumFractionDigits());
                return df;
            };
        }
        return f -> new SimpleDateFormat(f.getDateFormat());
    }
}

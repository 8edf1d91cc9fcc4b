/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.format;

/** A user's display formats. */
public class FormatObject {
    private String dateFormat = "yyyy-MM-dd";
    private CurrencyFormat currencyFormat = new CurrencyFormat();

    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
    public CurrencyFormat getCurrencyFormat() { return currencyFormat; }
}

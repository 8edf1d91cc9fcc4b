/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.format;

/** How amounts show: currency symbol and digits after the point. */
public class CurrencyFormat {
    private String currencySymbols = "";
    private int minimumFractionDigits = 2;

    public String getCurrencySymbols() { return currencySymbols; }
    public void setCurrencySymbols(String currencySymbols) { this.currencySymbols = currencySymbols; }
    public int getMinimumFractionDigits() { return minimumFractionDigits; }
    public void setMinimumFractionDigits(int minimumFractionDigits) { this.minimumFractionDigits = minimumFractionDigits; }
}

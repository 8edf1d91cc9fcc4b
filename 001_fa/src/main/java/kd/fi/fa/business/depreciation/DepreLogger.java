/*
 * Writes one debug line per depreciated card, with its number, charge flag and key amounts read
 * from the financial card. line builds the text so subclasses can reuse it.
 */
package kd.fi.fa.business.depreciation;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 折旧日志：每张卡片折旧后记一行结果。
 */
public class DepreLogger {

  private static final Log logger = LogFactory.getLog(DepreLogger.class);

  public void log(String title, DepreAlgoInter card) {
    // The check avoids formatting the line when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug(line(title, card));
    }
  }

  protected String line(String title, DepreAlgoInter card) {
    return String.format("%s: %s, needDepre=%s, monthdepre=%s, accumdepre=%s, depredamount=%s, netamount=%s",
        title, card.getCardNumber(), card.isNeedDepre(), card.getFinCard().get("monthdepre"),
        card.getFinCard().get("accumdepre"), card.getFinCard().get("depredamount"), card.getFinCard().get("netamount"));
  }
}

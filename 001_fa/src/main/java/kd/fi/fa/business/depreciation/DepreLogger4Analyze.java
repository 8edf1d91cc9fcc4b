/*
 * Logs every card's line at info level, prefixed with the book name, whatever the debug setting.
 * It also keeps each line in memory, paired with the card number.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.common.util.Tuple;

/**
 * 折旧分析模式的日志：每张卡片的结果都记下（不受日志级别限制），并按账簿保留以便查看。
 */
public class DepreLogger4Analyze extends DepreLogger {

  private static final Log logger = LogFactory.getLog(DepreLogger4Analyze.class);

  private final DepreBook book;

  /**
   * Grows by one entry per log call and this class never removes entries; getRecords hands out
   * this same list.
   */
  private final List<Tuple<String, String>> records = new ArrayList<>();

  public DepreLogger4Analyze(DepreBook book) {
    this.book = book;
  }

  @Override
  public void log(String title, DepreAlgoInter card) {
    String line = line(title, card);
    records.add(new Tuple<>(card.getCardNumber(), line));
    logger.info(book.getBook().getString("name") + " " + line);
  }

  public List<Tuple<String, String>> getRecords() {
    return records;
  }
}

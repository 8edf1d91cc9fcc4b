/*
 * Looks up the mobile app credentials for one message channel and one app number. getAppInfo reads
 * the channel record through the cache and parses its mobileappconfig JSON list. It copies appid,
 * appkey and pubaccicon from the matching entry into a map, and callers such as
 * FaTodoInfo.setAppInfo check that map for nulls.
 */
package kd.fi.fa.business.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaChannelInfo {

    private final String channelNumber;
    private final String appNumber;


    public FaChannelInfo(String channelNumber, String appNumber) {
        this.appNumber = appNumber;
        this.channelNumber = channelNumber;
    }

    /**
     * 获取企业应用信息
     * @return 企业应用信息
     */
    public Map<String, String> getAppInfo() {
        QFilter qFilter = new QFilter("number", "=", channelNumber);
        DynamicObject channel = BusinessDataServiceHelper.loadSingleFromCache("msg_channel", qFilter.toArray());
        // All three keys are put with null first, so a missing channel or an unmatched app number
        // yields present keys with null values, never absent keys.
        Map<String, String> result = new HashMap<>(3);
        result.put("appId", null);
        result.put("secret", null);
        result.put("appImg", null);
        if (channel != null) {
            // Each list element is one app entry; if several share the pubaccnumber, the last one
            // overwrites the earlier values. Objects.toString with a null default keeps an absent
            // field null instead of the text "null".
            List<Map<String, Object>> entry = (List<Map<String, Object>>)
                    SerializationUtils.fromJsonString(channel.getString("mobileappconfig"), List.class);
            if (entry != null) entry.forEach(e -> {
                if (appNumber.equals(e.get("pubaccnumber"))) {
                    result.put("appId", Objects.toString(e.get("appid"), null));
                    result.put("secret", Objects.toString(e.get("appkey"), null));
                    result.put("appImg", Objects.toString(e.get("pubaccicon"), null));
                }
            });
        }
        return result;
    }
}

package kd.fi.fa.business.message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 云之家待办Info
 *
 */
public class FaTodoInfo {

    private String title;
    private String itemTitle;
    private final String content;
    /**用户id*/
    private List<Long> userIds;

    private String appId;
    private String secret;
    private String headImg;

    private String detailUrl;
    private String sourceId;

    /**
     * Written by FaToDoInfoUtil when the token request fails, and used there as the exception
     * text.
     */
    private String errorMessage;

    public FaTodoInfo(String title, String itemTitle, String content, String taskId, String detailUrl, List<Long> userIds) {
        this.title = title;
        this.itemTitle = itemTitle;
        this.content = content;
        this.userIds = userIds;
        this.sourceId = taskId;
        this.detailUrl = detailUrl;
    }


    public void setAppInfo(String channelNumber, String appNumber) {
        FaChannelInfo channelInfo = new FaChannelInfo(channelNumber, appNumber);
        Map<String, String> appInfo = channelInfo.getAppInfo();
        // Both appId and secret are required; appImg may stay null, and a subclass can supply a
        // default afterwards.
        if (appInfo.get("appId") != null && appInfo.get("secret") != null) {
            this.appId = appInfo.get("appId");
            this.secret = appInfo.get("secret");
            this.headImg = appInfo.get("appImg");
        } else {
            throw new KDBizException(ResManager.loadKDString("请先完善消息渠道设置。", "FaTodoInfo_0",
                    "fi-fa-business", new Object[0]));
        }
    }

    private void checkConfig() {
        // headImg is not checked, so a missing icon still sends. Only null fails here, so an empty
        // detailUrl or sourceId from the constructor passes.
        if (appId == null || detailUrl == null || sourceId == null || secret == null) {
            String msg = ResManager.loadKDString("应用信息配置不全。", "FaTodoInfo_1",
                    "fi-fa-business", new Object[0]);
            throw new KDBizException(msg);
        }
    }

    public Map<String, Object> getBody() {
        checkConfig();
        //设置HashMap默认大小, 避免扩容
        Map<String, Object> data = new HashMap<>(7, 1f);
        data.put("headImg", headImg);
        data.put("title", title);
        data.put("itemtitle", itemTitle);
        data.put("content", content);
        data.put("appId", appId);
        data.put("sourceId", sourceId);
        data.put("url", detailUrl);
        JSONArray params = new JSONArray();
        // Recipients are resolved from user ids to open ids on every call. Users whose useropenid
        // is empty are dropped, so params can hold fewer entries than userIds, or none at all.
        QFilter qFilter = new QFilter("id", "in", userIds);
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,useropenid", new QFilter[]{qFilter});
        for (DynamicObject user : users) {
            if (!StringUtils.isEmpty(user.getString("useropenid"))) {
                JSONObject param = new JSONObject();
                param.put("openId", user.getString("useropenid"));
                params.add(param);
            }
        }
        data.put("params", params);
        return data;
    }

    public Map<String, Object> getBodyForAccess() {
        checkConfig();
        Map<String, Object> body = new HashMap<>();
        body.put("appId", appId);
        body.put("secret", secret);
        // Epoch milliseconds taken when the body is built, so each call produces a fresh
        // timestamp.
        body.put("timestamp", System.currentTimeMillis());
        return body;
    }

    public Map<String, Object> getQueryParams(String accessToken) {
        Map<String, Object> queryParams = new HashMap<>(1);
        queryParams.put("accessToken", accessToken);
        return queryParams;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setDetailUrl(String url) {
        this.detailUrl = url;
    }

    public void setErrorMessage(String msg) {
        this.errorMessage = msg;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Replaces the recipient list read by the next getBody call; FaToDoInfoUtil sends in slices
     * this way and then restores the full list.
     */
    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }


    public String getTitle() {
        return title;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    protected void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getContent() {
        return content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecret() {
        return secret;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getSourceId() {
        return sourceId;
    }
}

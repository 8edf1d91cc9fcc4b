package kd.fi.fa.business.message;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 人人资产和盘点待办整合
 */
public class FapTodoInfo extends FaTodoInfo{

    public FapTodoInfo(String itemTitle, String content, String taskId, List<Long> userIds) {
        // The empty title and detail URL passed up are replaced below; taskId serves both as
        // sourceId and as pkId in the URL.
        super("", itemTitle, content, taskId, "", userIds);
        String clientUrl = UrlService.getDomainContextUrl();
        //拼接URL路径
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        //如果clientUrl没有以'/'结束，则补上.
        if (!clientUrl.trim().endsWith("/")) {
            urlWithEncodedParams.append("/");
        }
        // For task id 42 the URL becomes the domain, one slash, then
        // integration/yzjShareOpen.do?mb_formId=fa_mobile_inventpage&pkId=42&device=mob&accountId=
        // followed by the current account id.
        String urlTpl = "%sintegration/yzjShareOpen.do?mb_formId=fa_mobile_inventpage&pkId=%s&device=mob&accountId=%s";
        String mobContentUrl = String.format(urlTpl, urlWithEncodedParams, taskId, RequestContext.get().getAccountId());
        this.setDetailUrl(mobContentUrl);

        this.setTitle(ResManager.loadKDString("人人资产", "FapTodoInfo_0", "fi-fa-business", new Object[0]));
        if (StringUtils.isEmpty(itemTitle)) {
            this.setItemTitle(ResManager.loadKDString("盘点通知", "FapTodoInfo_1", "fi-fa-business", new Object[0]));
        }
    }

    @Override
    public void setAppInfo(String channelNumber, String appNumber) {
        super.setAppInfo(channelNumber, appNumber);
        // Runs only after the parent has accepted appId and secret, so the fallback icon applies
        // only to a configured channel.
        if (StringUtils.isEmpty(this.getHeadImg())) {
            this.setHeadImg("https://static.yunzhijia.com/docrest/file/downloadfile/5b165c4e364a0f54eac03e18");
        }
    }
}

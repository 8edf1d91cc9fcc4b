/*
 * Dialog for sending the counting report message. New data fills the channels combo with enabled
 * msg_channel records other than sysnotice. On OK it requires content and a sending method, writes
 * the title, message and to-do flags and channel list into the "fa" app cache, then returns the
 * content to the parent and closes. The checked and unchecked buttons and any change to channels
 * set otherflag, which decides whether a message type or a channel is required.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 盘点报告消息发送方式
 */
public class FaCountingRptMessagePlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{"btnok", "checked", "unchecked"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The combo is filled only if the control exists; each item shows the channel's
		// current-locale name and carries its number as the value.
		ComboEdit comboEdit = (ComboEdit) getControl("channels");
		if (comboEdit != null) {
			QFilter qFilter = new QFilter("enable", "=", true);
			qFilter.and("number", "!=", "sysnotice");
			Map<Object, DynamicObject> channelsMap = BusinessDataServiceHelper
					.loadFromCache("msg_channel", qFilter.toArray());
			List<ComboItem> items = new ArrayList<ComboItem>(channelsMap.size());
			channelsMap.forEach((k, v) -> {
				ILocaleString name = (ILocaleString) v.getLocaleString("name");
				LocaleString localeValue = new LocaleString(name.getLocaleValue());
				ComboItem item = new ComboItem(localeValue, v.getString("number"));
				items.add(item);
			});
			comboEdit.setComboItems(items);;
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			IDataModel model = getModel();
			String content = (String) model.getValue("content");
			if (StringUtils.isEmpty(content)) {
				getView().showTipNotification(ResManager.loadKDString("请填写消息内容。", "FaCountingRptMessagePlugin_0", "fi-fa-formplugin",new Object[0]));
				return;
			}
			String title = (String) model.getValue("notifytitle");
			IAppCache cacheDepreCheck = AppCache.get("fa");
			// The title is cached before the sending method is checked, so a rejected click still
			// updates it.
			cacheDepreCheck.put("countingreport_message_title",title);

			Object typeValue = getModel().getValue("messagetype");
			Object channelsValue = getModel().getValue("channels");
			Boolean otherFlag = (Boolean)getModel().getValue("otherflag");
			// && binds tighter than ||. The click is rejected when otherflag is false and no
			// message type is chosen, or when it is true and no channel is chosen. A null
			// otherflag passes both tests.
			if (typeValue == null && Boolean.FALSE.equals(otherFlag)
					|| Boolean.TRUE.equals(otherFlag) && channelsValue == null) {
				String msg = ResManager.loadKDString("请选择消息发送方式。", "FaCountingRptMessagePlugin_1", "fi-fa-formplugin",new Object[0]);
				getView().showTipNotification(msg);
				return;
			}
			if (typeValue !=null) {
				// Each flag is true when the type value's text contains that substring, so
				// choosing both options sets both flags.
				cacheDepreCheck.put("isMessage", typeValue.toString().contains("ismessage"));
				cacheDepreCheck.put("isTodo", typeValue.toString().contains("istodo"));
			} else {
				cacheDepreCheck.put("isMessage", false);
				cacheDepreCheck.put("isTodo", false);
			}


			// Removing the old entry first means a submit without channels does not leave a
			// previous list in the cache.
			cacheDepreCheck.remove("channels");
			if (channelsValue != null && channelsValue != "") {
				String channelStr = channelsValue.toString();
				// Drops the first and last characters and splits the rest on commas: ",x,y,"
				// becomes ["x","y"], stored as JSON.
				String[] channels = channelStr.substring(1,channelStr.length()-1).split(",");
				cacheDepreCheck.put("channels", SerializationUtils.toJsonString(channels));
			}
			getView().returnDataToParent(content);
			getView().close();
		} else if ("unchecked".equals(key)){
			// The unchecked button sets otherflag to true, and the checked button sets it to
			// false.
			getModel().setValue("otherflag", true);
		} else if ("checked".equals(key)){
			getModel().setValue("otherflag", false);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("channels".equals(name)) {
			// Only the first change set entry is read. A non-null channel selection turns
			// otherflag on, and clearing it turns otherflag off.
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (newValue != null)
				getModel().setValue("otherflag", true);
			else
				getModel().setValue("otherflag", false);
		}
	}

}

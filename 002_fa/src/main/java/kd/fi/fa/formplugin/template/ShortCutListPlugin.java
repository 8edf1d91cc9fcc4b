/*
 * At initialize it registers a keyUp shortcut for shift+m with the client and hides the subclass's
 * controls. customEvent shows them again when the client reports that key, and nothing hides them
 * a second time.
 */
package kd.fi.fa.formplugin.template;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 带隐藏工具的列表插件模板：getShortCutCtlKeys 中的控件初始隐藏，按 shift+m 后显示
 */
public abstract class ShortCutListPlugin extends AbstractListPlugin {

    /** shift+m 在 customEvent "shortCuts" 中的参数 */
    private static final String SHIFT_M = "[16,77]";

    /** 只有快捷键才显示的控件 */
    protected abstract String[] getShortCutCtlKeys();

    @Override
    public void initialize() {
        super.initialize();
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        JSONArray action = new JSONArray();
        // setShortCuts takes an array holding one array of shortcut items.
        action.add(arrayItem);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("setShortCuts", action);
        this.getView().setVisible(false, getShortCutCtlKeys());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The arguments must equal "[16,77]" exactly; any other key or formatting leaves the
        // controls hidden.
        if ("shortCuts".equalsIgnoreCase(e.getEventName()) && SHIFT_M.equals(e.getEventArgs())) {
            this.getView().setVisible(true, getShortCutCtlKeys());
        }
    }
}

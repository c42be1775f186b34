/*
 * Builds the show parameters for the om_ordersplit form, opened in a new main tab with a caption
 * loaded through ResManager, using the Chinese text as the default.
 */
package kd.mmc.om.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OmOrderSplitHelper {

    private static Log logger = LogFactory.getLog(OmOrderSplitHelper.class);

    /**
     * 加载拆分工单弹窗
     */
    public static FormShowParameter splitOrderShowForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("om_ordersplit");
        showParameter.setCaption(ResManager.loadKDString("拆分工单", "MftOrderEditTpl_41", "bd-mpdm-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

}

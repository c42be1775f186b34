/*
 * Expects the split-order show parameter to open form om_ordersplit, captioned 拆分工单 (split work
 * order), as a new tab of the main page.
 */
package kd.mmc.om.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

class OmOrderSplitHelperTest {

    @Test
    void opensTheSplitFormInANewTabOfTheMainPage() {
        FormShowParameter form = OmOrderSplitHelper.splitOrderShowForm();
        assertEquals("om_ordersplit", form.getFormId());
        assertEquals("拆分工单", form.getCaption());
        assertEquals(ShowType.MainNewTabPage, form.getOpenStyle().getShowType());
    }
}

package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's conversion (push): one unsaved target bill per stored source bill,
 * with its header fields, and the selected rows of the source entry that each row's entry key names,
 * copied field by field into the target's entry of that key. The rule must be an enabled rule of the
 * pair. Each target bill records its source bill and rule in {@code srcbillentity}, {@code srcbillid}
 * and {@code convertrule}; {@link BFTrackerServiceHelper} follows the first two.
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        boolean known = false;
        for (ConvertRuleElement rule : ConvertMetaServiceHelper.loadRules(source, target)) {
            known |= rule.isEnabled() && rule.getId().equals(args.getRuleId());
        }
        if (StringUtils.isBlank(args.getRuleId()) || !known) {
            return new ConvertOperationResult(false, "No conversion rule from " + source + " to " + target
                    + " was chosen, or the rule is not an enabled rule of the pair.", null);
        }
        Map<String, DynamicObject> targetBills = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject sourceBill = DataStore.get(source, row.getPrimaryKeyValue());
            if (sourceBill == null) {
                continue;
            }
            DynamicObject targetBill = targetBills.get(String.valueOf(sourceBill.getPkValue()));
            if (targetBill == null) {
                targetBill = copyFields(sourceBill, new DynamicObject(EntityMetadataCache.getDataEntityType(target)));
                targetBill.set("srcbillentity", source);
                targetBill.set("srcbillid", sourceBill.getPkValue());
                targetBill.set("convertrule", args.getRuleId());
                targetBills.put(String.valueOf(sourceBill.getPkValue()), targetBill);
            }
            String entryKey = row.getEntryEntityKey();
            for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(entryKey)) {
                if (QFilter.compare(sourceRow.getPkValue(), row.getEntryPrimaryKeyValue()) == 0) {
                    copyFields(sourceRow, targetBill.getDynamicObjectCollection(entryKey).addNew());
                }
            }
        }
        return new ConvertOperationResult(true, "", new ArrayList<>(targetBills.values()));
    }

    private static DynamicObject copyFields(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> field : from.values().entrySet()) {
            if (!"id".equals(field.getKey()) && !(field.getValue() instanceof DynamicObjectCollection)) {
                to.set(field.getKey(), field.getValue());
            }
        }
        return to;
    }
}

package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's save service: stores copies in {@link DataStore}, giving bills and
 * entry rows without an id a new one. The save operation refuses the whole call when a bill leaves a
 * field that its type requires empty.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DataStore.put(bill);
        }
        return bills;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            for (String field : EntityMetadataCache.getDataEntityType(entity).getMustInputFields()) {
                Object value = bill.get(field);
                if (value == null || value.toString().trim().isEmpty()) {
                    result.getValidateInfos().add(new OperateErrorInfo(
                            "Bill " + bill.getString("billno") + ": \"" + field + "\" must be filled in."));
                }
            }
        }
        if (!result.getValidateInfos().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("Save of " + entity + " refused");
            return result;
        }
        for (DynamicObject bill : save(bills)) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }
}

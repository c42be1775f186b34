package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * Stand-in for the host platform's push result: success, message and the target bills made.
 */
public class ConvertOperationResult {
    private final boolean success;
    private final String message;
    private final List<DynamicObject> targetBills;

    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targetBills) {
        this.success = success;
        this.message = message;
        this.targetBills = targetBills;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Hands the target bills to the provider to fill their references, then answers them. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targetBills.toArray(), type);
        return targetBills;
    }
}

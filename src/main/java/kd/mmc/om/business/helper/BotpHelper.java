/*
 * Pushes selected source-bill entry rows to a target bill through a BOTP conversion rule, then
 * saves the generated target bills and reports the outcome in a ReturnResultInfo.
 * botpGenerateTargetBill picks the rule, builds one selected row per map entry, calls
 * ConvertServiceHelper.push, loads the target objects with their referenced data and saves them
 * with SaveServiceHelper. buildErrorInfoMessage turns a failed save result into one message
 * string. A failed push or save returns success false with the platform message; for a status
 * other than submit or audit, a successful save returns the saved primary keys in successList.
 */
package kd.mmc.om.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.business.pojo.ReturnResultInfo;

/**
 * 下推单据工具类
 *
 */
public class BotpHelper {

    private static final Log log = LogFactory.getLog(BotpHelper.class);

    /**
     * 根据源单的id自动生成目标单据
     *
     * @param sourceIdMap      源单id和源单行id集合
     * @param sourceEntity     源单号
     * @param sourceEntryEntity  源单分录
     * @param targetEntity     目标单号
     * @param targetEntryEntity  目标单分录
     * @param status           是否需要提交状态
     * @param param            自定义参数
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> sourceIdMap,
                                                          String sourceEntity,
                                                          String sourceEntryEntity,
                                                          String targetEntity,
                                                          String targetEntryEntity,
                                                          String status,
                                                          Map<String, String> param) {
        // The result starts empty and is filled on each exit path, so callers always get a
        // non-null object.
        ReturnResultInfo returnResultInfo = new ReturnResultInfo();
        // A null or empty map skips the push entirely and falls through to the final failure
        // return, with no message set.
        if (sourceIdMap != null && sourceIdMap.size() != 0) {
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber(sourceEntity);
            pushArgs.setTargetEntityNumber(targetEntity);
            pushArgs.setBuildConvReport(true);
            // Custom parameters are copied one by one onto the push arguments; a null map simply
            // adds none.
            if (param != null) {
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    pushArgs.addCustomParam(entry.getKey(), entry.getValue());
                }
            }
            // Rule choice: the first enabled default rule wins; otherwise the first enabled rule
            // is kept. Example: rules [disabled default X, enabled Y, enabled default Z] give Y at
            // the second step and then Z, which stops the loop. If no rule is enabled, ruleId
            // stays null and the push runs without a rule id.
            String ruleId = null;
            List<ConvertRuleElement> loadRules = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
            if (loadRules != null && loadRules.size() > 0) {
                for (int i = 0; i < loadRules.size(); i++) {
                    final ConvertRuleElement loadRule = loadRules.get(i);
                    boolean enabled = loadRule.isEnabled();
                    if (enabled) {
                        final boolean defRule = loadRule.isDefRule();
                        if (defRule) {
                            ruleId = loadRule.getId();
                            break;
                        } else if (StringUtils.isBlank(ruleId)) {
                            ruleId = loadRule.getId();
                        }
                    }
                }
            }
            pushArgs.setRuleId(ruleId);
            // The map key is the source entry id and the value is the source bill id, so each map
            // entry becomes one selected entry row; several rows of one bill each appear as
            // separate keys.
            List<ListSelectedRow> sourceEntryRows = new ArrayList<>(sourceIdMap.size());
            for (Map.Entry<Long, Long> entry : sourceIdMap.entrySet()) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(entry.getValue());
                row.setEntryPrimaryKeyValue(entry.getKey());
                row.setEntryEntityKey(sourceEntryEntity);
                sourceEntryRows.add(row);
            }
            pushArgs.setSelectedRows(sourceEntryRows);
            // The push only builds target objects in memory; nothing is persisted until
            // saveOperate below.
            ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
            // 构造返回结果
            final MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
            // Supplies referenced base data for the loaded target objects by delegating to
            // BusinessDataServiceHelper.loadRefence.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dataType);
                }
            };
            List<DynamicObject> targetBills = null;
            // A failed push returns at once with the conversion message; no save is attempted.
            if (!result.isSuccess()) {
                log.info("源单单据(" + sourceEntity + ")下推目标单据(" + targetEntity + ")失败：" + result.getMessage());
                returnResultInfo.setSuccess(false);
                returnResultInfo.setMessage(result.getMessage());
                return returnResultInfo;
            } else {
                targetBills = result.loadTargetDataObjects(refDataProvider, mainType);
            }
            log.info("源单单据(" + sourceEntity + ")下推目标单据(" + targetEntity + ")成功");
            // When the push produced no target bills, the method does not save and ends in the
            // final failure return.
            if (targetBills != null && targetBills.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
                option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                option.setVariableValue("WF", String.valueOf(false));
                OperationResult saveResult = SaveServiceHelper.saveOperate(targetEntity,
                        targetBills.toArray(new DynamicObject[]{}), option);
                // Success here needs both a successful save and at least one saved primary key;
                // otherwise the error branch below builds the message from the save result.
                if (saveResult.isSuccess() && saveResult.getSuccessPkIds().size() > 0) {
                    List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
                    // Only a status other than submit or audit returns the saved keys here.
                    if (!"submit".equals(status) && !"audit".equals(status)) {
                        //返回保存成功的pkId
                        log.info("目标单据(" + targetEntity + ")保存成功：" + saveSuccessPkIds);
                        returnResultInfo.setSuccess(true);
                        returnResultInfo.setSuccessList(saveSuccessPkIds);
                        return returnResultInfo;
                    }
                } else {
                    // 如果保存失败 把错误信息返回
                    String errMsg = buildErrorInfoMessage(saveResult);
                    log.error("目标单据(" + targetEntity + ")保存异常：" + errMsg);
                    returnResultInfo.setSuccess(false);
                    returnResultInfo.setMessage(errMsg);
                    return returnResultInfo;
                }
            }
        }
        // Every path that has not returned earlier ends with success false, for example an empty
        // sourceIdMap or a push that yields no target bills.
        returnResultInfo.setSuccess(false);
        return returnResultInfo;
    }

    //提取保存错误信息
    private static String buildErrorInfoMessage(OperationResult opResult) {
        // The message is the save result's own message, a colon and newline, then each error
        // message and each error-or-validate message appended in order with no separator between
        // them.
        List<OperateErrorInfo> allErrorInfos = opResult.getAllErrorInfo();
        StringBuilder sb = new StringBuilder(200);
        sb.append(opResult.getMessage()).append(":\n");
        if (allErrorInfos != null) {
            for (OperateErrorInfo errorInfo : allErrorInfos) {
                String message = errorInfo.getMessage();
                sb.append(message);
            }
        }
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String message = iOperateInfo.getMessage();
            sb.append(message);
        }
        return sb.toString();
    }

}

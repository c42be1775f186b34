/*
 * Fetches cost-accounting start information for a list of organization ids from the cad business
 * service of the macc application. The ids are split into batches of 500, and each batch goes out
 * as one call. The returned maps are appended in batch order into a single list. A null id list
 * raises KDBizException before any call is made. When info logging is on, the combined result is
 * logged as JSON, cut to its first 500 characters.
 */
package kd.mmc.om.business.otherapp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.om.common.utils.OMListUtil;

/**
 * 生产准备跨应用接口:OM使用MACC侧的 业务服务接口
 *
 */
public class OmUseMaccBizServiceHelper {
    private static Log logger = LogFactory.getLog(OmUseMaccBizServiceHelper.class);
    /**
     * 获得开始成本核算账簿详细信息:根据传入组织列表及组织视图，按每批500个组织调用MACC服务查询并合并结果
     * @param orgIds 待查询组织ids,如果传入null将会抛出异常
     * @param orgViewType 组织视图编码
     * @return 各批次返回的账簿详情列表
     */
    public static List<Map<String,Object>> cadQueryStartCostAccountInfo(List<Long> orgIds,String orgViewType){
        if (logger.isInfoEnabled()){
            logger.info("begin-StartCostAccountService_queryStartCostAccountInfo");
        }
        // The null check comes before batching, so OMListUtil.getSubList and the remote service
        // never receive a null list.
        if (orgIds == null){
            ErrorCode errorCode = new ErrorCode("paramError",ResManager.loadKDString("参数异常", "OmUseMaccBizServiceHelper_0", "mmc-om-business",
                    new Object[0]));
            logger.info("paramError : orgIds is null");
            throw new KDBizException(errorCode,new Object[]{"orgIds is null"});
        }

        // Each sub-list becomes one remote call, which keeps a single invocation to at most the
        // 500 ids requested here.
        List<List<Long>> subList = OMListUtil.getSubList(500, orgIds);

        List<Map<String, Object>> returnMapList = new ArrayList<>(16);
        for (List<Long> orgLs : subList) {
            // The service result is cast straight to a list of maps and appended, so the order of
            // the output follows the order of the batches.
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("macc", "cad",
                    "StartCostAccountService", "queryStartCostAccountInfoList", new Object[]{orgLs, orgViewType});
            returnMapList.addAll(mapList);
        }

        // The JSON conversion runs only when info logging is enabled. A 1200-character JSON
        // string, for example, is logged as its first 500 characters.
        if (logger.isInfoEnabled()){
            String returnMapListStr = JSONObject.toJSONString(returnMapList);
            if (returnMapListStr.length() > 500 ){
                returnMapListStr = returnMapListStr.substring(0,500);
            }
            logger.info("returnMapListStr:"+returnMapListStr);
            logger.info("end-StartCostAccountService_queryStartCostAccountInfo");
        }
        return returnMapList;
    }
}

package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's org service, over the rows stored in {@link DataStore}: org
 * relations as {@code bos_org_relation} rows ({@code fromorg}, {@code fromviewtype}, {@code toorg},
 * {@code toviewtype}), and an org's company as the {@code company} of its {@code bos_org} row.
 */
public class OrgUnitServiceHelper {

    /** The orgs of view toViewType that the org of view fromViewType relates to. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId) {
        return relatedOrgs("fromorg", fromOrgId, fromViewType, toViewType, "toorg");
    }

    /** The orgs of view fromViewType that relate to the org of view toViewType. */
    public static List<Long> getFromOrgs(String fromViewType, Long toOrgId, String toViewType) {
        return relatedOrgs("toorg", toOrgId, fromViewType, toViewType, "fromorg");
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean toOrg = "toorg".equals(param.getDirectViewType());
        List<Long> orgIds = relatedOrgs(toOrg ? "fromorg" : "toorg", param.getOrgId(), param.getFromViewType(),
                param.getToViewType(), toOrg ? "toorg" : "fromorg");
        if (param.isIncludeSelf() && !orgIds.contains(param.getOrgId())) {
            orgIds.add(param.getOrgId());
        }
        return orgIds;
    }

    /** The company's id under "id"; empty when the org has no company. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkPermission) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = DataStore.get("bos_org", orgId);
        if (org != null && org.getDynamicObject("company") != null) {
            company.put("id", org.getLong("company.id"));
        }
        return company;
    }

    private static List<Long> relatedOrgs(String byField, Long orgId, String fromViewType, String toViewType,
            String answerField) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : DataStore.find("bos_org_relation", new QFilter(byField, "=", orgId),
                new QFilter("fromviewtype", "=", fromViewType), new QFilter("toviewtype", "=", toViewType))) {
            orgIds.add(relation.getLong(answerField));
        }
        return orgIds;
    }
}

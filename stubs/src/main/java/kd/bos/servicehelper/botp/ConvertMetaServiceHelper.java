package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's conversion rule metadata: the rules of a pair of entities, kept in
 * {@link DataStore} as {@code botp_convertrule} rows.
 */
public class ConvertMetaServiceHelper {
    private static final String RULE_ENTITY = "botp_convertrule";

    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject rule : DataStore.find(RULE_ENTITY, new QFilter("source", "=", sourceEntity),
                new QFilter("target", "=", targetEntity))) {
            rules.add(new ConvertRuleElement(rule.getString("ruleid"), rule.getBoolean("enabled"),
                    rule.getBoolean("isdefrule")));
        }
        return rules;
    }

    /** Set-up: stores a rule for the pair, after those stored before. */
    public static void addRule(String sourceEntity, String targetEntity, ConvertRuleElement rule) {
        DataStore.save(RULE_ENTITY, "source", sourceEntity, "target", targetEntity, "ruleid", rule.getId(),
                "enabled", rule.isEnabled(), "isdefrule", rule.isDefRule());
    }
}

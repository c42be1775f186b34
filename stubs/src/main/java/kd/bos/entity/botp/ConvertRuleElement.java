package kd.bos.entity.botp;

/**
 * Stand-in for the host platform's conversion rule: its id, whether it is enabled and whether it is
 * the default rule of its pair of entities.
 */
public class ConvertRuleElement {
    private final String id;
    private final boolean enabled;
    private final boolean defRule;

    public ConvertRuleElement(String id, boolean enabled, boolean defRule) {
        this.id = id;
        this.enabled = enabled;
        this.defRule = defRule;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefRule() {
        return defRule;
    }
}

/*
 * Checks BotpHelper.botpGenerateTargetBill against data in DataStore. The tests cover three
 * things: that the selected rows of each source bill land in one saved target bill with the link
 * recorded, which conversion rule gets picked, and what a failed call returns. setUp clears the
 * store and rebuilds two source bills before each test. push and ruleOf wrap the call for a given
 * target entity, so each test only registers its rules and checks the outcome.
 */
package kd.mmc.om.business.helper;

import static kd.bos.servicehelper.DataStore.create;
import static kd.bos.servicehelper.DataStore.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mmc.om.business.pojo.ReturnResultInfo;

class BotpHelperTest {
    private DynamicObject first;
    private DynamicObject second;
    /** Three of the four source rows: entry id to bill id. */
    private final Map<Long, Long> selected = new LinkedHashMap<>();

    @BeforeEach
    void setUp() {
        // The store is cleared because it is shared across tests. selected needs no clearing,
        // since JUnit creates a new instance, and so a new map, for each test method.
        DataStore.clear();
        first = create("om_srcbill", "billno", "SRC-1");
        row(first, "billentry", "material", "MAT-A");
        row(first, "billentry", "material", "MAT-B");
        // MAT-X is left out of the selection, so it must not show up in any target bill.
        row(first, "billentry", "material", "MAT-X");
        second = create("om_srcbill", "billno", "SRC-2");
        row(second, "billentry", "material", "MAT-C");
        DataStore.put(first);
        DataStore.put(second);
        // Each selected entry maps to its parent bill's id, read through getParent.
        for (DynamicObject entry : Arrays.asList(entry(first, 0), entry(first, 1), entry(second, 0))) {
            selected.put((Long) entry.getPkValue(), (Long) entry.getParent().getPkValue());
        }
    }

    /**
     * The expected lists put SRC-1's two selected materials in the first saved bill and SRC-2's
     * material in the second. So getSuccessList follows source-bill order, and MAT-X is absent.
     */
    @Test
    void pushesTheSelectedRowsAndSavesOneTargetBillPerSourceBill() {
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgtbill", new ConvertRuleElement("rule-1", true, true));
        ReturnResultInfo result = push("om_tgtbill");
        assertTrue(result.isSuccess());
        List<List<String>> copied = new ArrayList<>();
        for (Object id : result.getSuccessList()) {
            List<String> materials = new ArrayList<>();
            for (DynamicObject entry : DataStore.get("om_tgtbill", id).getDynamicObjectCollection("billentry")) {
                materials.add(entry.getString("material"));
            }
            copied.add(materials);
        }
        assertEquals(Arrays.asList(Arrays.asList("MAT-A", "MAT-B"), Collections.singletonList("MAT-C")), copied);
        // findTargetBills must report exactly the saved ids under om_tgtbill and no other target
        // entity.
        assertEquals(Collections.singletonMap("om_tgtbill", new HashSet<>(result.getSuccessList())),
                BFTrackerServiceHelper.findTargetBills("om_srcbill",
                        new Long[] { (Long) first.getPkValue(), (Long) second.getPkValue() }));
    }

    /**
     * Rule arguments are name, enabled and default. For om_tgt_a the default rule wins although it
     * was added after plain. For om_tgt_b the disabled default is skipped, and the first of the
     * two enabled plain rules wins.
     */
    @Test
    void choosesTheFirstEnabledDefaultRuleElseTheFirstEnabledRule() {
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgt_a", new ConvertRuleElement("plain", true, false));
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgt_a", new ConvertRuleElement("default", true, true));
        assertEquals("default", ruleOf("om_tgt_a"));
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgt_b", new ConvertRuleElement("disabled-default", false, true));
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgt_b", new ConvertRuleElement("first", true, false));
        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgt_b", new ConvertRuleElement("second", true, false));
        assertEquals("first", ruleOf("om_tgt_b"));
    }

    /**
     * An empty map fails with an empty message. A target with only a disabled rule fails with a
     * message naming both entities. A refused save gives one message with an entry per source bill
     * and stores nothing.
     */
    @Test
    void answersFailureForNoRowsAPushThatFailsAndASaveThatIsRefused() {
        ReturnResultInfo empty = BotpHelper.botpGenerateTargetBill(new LinkedHashMap<>(), "om_srcbill", "billentry",
                "om_tgtbill", "entryentity", "save", null);
        assertFalse(empty.isSuccess());
        assertEquals("", empty.getMessage());

        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgt_off", new ConvertRuleElement("off", false, true));
        ReturnResultInfo noRule = push("om_tgt_off");
        assertFalse(noRule.isSuccess());
        assertTrue(noRule.getMessage().startsWith("No conversion rule from om_srcbill to om_tgt_off"), noRule.getMessage());

        ConvertMetaServiceHelper.addRule("om_srcbill", "om_tgt_strict", new ConvertRuleElement("strict", true, true));
        EntityMetadataCache.getDataEntityType("om_tgt_strict").addMustInputField("supplier");
        ReturnResultInfo refused = push("om_tgt_strict");
        assertFalse(refused.isSuccess());
        // Only the header line ends with a line break; the per-bill sentences follow each other
        // with no separator.
        assertEquals("Save of om_tgt_strict refused:\nBill SRC-1: \"supplier\" must be filled in."
                + "Bill SRC-2: \"supplier\" must be filled in.", refused.getMessage());
        assertTrue(DataStore.find("om_tgt_strict").isEmpty());
    }

    /**
     * Uses entryentity as the target entry name and a one-entry parameter map, where the example
     * passes billentry and null.
     */
    private ReturnResultInfo push(String targetEntity) {
        return BotpHelper.botpGenerateTargetBill(selected, "om_srcbill", "billentry", targetEntity, "entryentity", "save",
                Collections.singletonMap("source", "test"));
    }

    /**
     * Fails with the call's own message if the push did not succeed, then reads convertrule from
     * the first saved bill.
     */
    private String ruleOf(String targetEntity) {
        ReturnResultInfo result = push(targetEntity);
        assertTrue(result.isSuccess(), result.getMessage());
        return DataStore.get(targetEntity, result.getSuccessList().get(0)).getString("convertrule");
    }

    /**
     * index counts entries in the order they were created.
     */
    private static DynamicObject entry(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("billentry").get(index);
    }
}

/*
 * Checks cadQueryStartCostAccountInfo over 1200 org ids. Books are stored only for orgs 7, 612 and
 * 1111, which sit in the id ranges 1–500, 501–1000 and 1001–1200, one per batch of 500. The books
 * are expected back in that order. A null id list is refused with a KDBizException whose code is
 * paramError.
 */
package kd.mmc.om.business.otherapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

class OmUseMaccBizServiceHelperTest {

    @Test
    void asksForTheBooksOf500OrgsACallAndMergesTheAnswersInOrder() {
        DataStore.clear();
        for (long org : new long[] { 1111L, 612L, 7L }) {
            DataStore.save("cad_startcostaccount", "org", org, "costaccount", "BOOK-" + org);
        }
        List<Long> orgIds = new ArrayList<>();
        for (long org = 1; org <= 1200; org++) {
            orgIds.add(org);
        }
        List<Object> books = new ArrayList<>();
        for (Map<String, Object> book : OmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(orgIds, "10")) {
            books.add(book.get("costaccount"));
        }
        assertEquals(Arrays.asList("BOOK-7", "BOOK-612", "BOOK-1111"), books);

        KDBizException refused = assertThrows(KDBizException.class,
                () -> OmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(null, "10"));
        assertEquals("paramError", refused.getErrorCode().getCode());
    }
}

package util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The disallowed grid variables of the server's grid policy: a field listed with ranges or
 * values bans only those, and a field listed bare bans every value.
 */
public class GridVariableCheckerTest {

    @Test
    public void disallowedListBansOnlyTheListedRangesAndValues() throws Exception {
        GridVariableChecker checker = new GridVariableChecker(null, "h_vmem[1-4G];queue(test.q);h_rt");
        assertNull(checker.check("h_vmem", "8G"));
        assertNotNull(checker.check("h_vmem", "2G"));
        assertNull(checker.check("queue", "all.q"));
        assertNotNull(checker.check("queue", "test.q"));
        assertNotNull(checker.check("h_rt", "1:00:00"));
        assertNull(checker.check("pe", "smp"));
    }
}

/*
 * Every event comes from one factory, so each event that is compared differs from the baseline
 * only in the one field a test changes. Equality and hash codes are checked against that baseline,
 * and the type field is checked through an XML round trip parsed by XOM.
 */
package execution.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

import nu.xom.Builder;

import org.junit.Test;

/**
 * Completion events that differ in kind, start time or follow-up work are told apart, in a hash
 * set as by equals.
 */
public class ExecutionCompleteEventTest {

    @Test
    public void eventsOfOtherKindStartOrFollowUpDiffer() {
        // The set holds only the baseline, so contains() on a changed event has to agree with both
        // hashCode and equals; the loop then requires the set's answer to match equals, which is
        // false each time.
        Set<ExecutionCompleteEvent> seen = new HashSet<ExecutionCompleteEvent>();
        seen.add(event());
        ExecutionCompleteEvent provenance = event();
        provenance.setType(ExecutionCompleteEvent.TYPE_PROVENANCE);
        ExecutionCompleteEvent restarted = event();
        restarted.setCustomStartTime(1000);
        ExecutionCompleteEvent noMetadata = event();
        noMetadata.setNeedsMetadata(false);
        for (ExecutionCompleteEvent other : new ExecutionCompleteEvent[] { provenance, restarted, noMetadata }) {
            // The changed event's toString is the failure message, so a failing case shows which
            // field went unnoticed.
            assertFalse(other.toString(), event().equals(other));
            assertEquals(seen.contains(other), event().equals(other));
        }
        // Two separately built baseline events must be equal with equal hash codes; otherwise the
        // set checks above would prove nothing.
        assertEquals(event(), event());
        assertEquals(event().hashCode(), event().hashCode());
    }

    @Test
    public void provenanceTypeSurvivesItsXML() throws Exception {
        ExecutionCompleteEvent provenance = event();
        provenance.setType(ExecutionCompleteEvent.TYPE_PROVENANCE);
        // XOM's Builder parses the string from toXML as document content, with no base URI, and
        // fromXML reads the event back from the root element.
        ExecutionCompleteEvent parsed = ExecutionCompleteEvent.fromXML(new Builder().build(provenance.toXML(), null).getRootElement());
        assertEquals(ExecutionCompleteEvent.TYPE_PROVENANCE, parsed.getType());
        // An unchanged event parses back as the execution type, so the provenance result above is
        // not just what the parser falls back to.
        assertEquals(ExecutionCompleteEvent.TYPE_EXECUTION,
                ExecutionCompleteEvent.fromXML(new Builder().build(event().toXML(), null).getRootElement()).getType());
    }

    /**
     * Each call builds a new object with the same arguments, so the assertions rest on value
     * equality, not on identity.
     */
    private static ExecutionCompleteEvent event() {
        return new ExecutionCompleteEvent("Sort", (byte) 0, "session", 1, 0);
    }
}

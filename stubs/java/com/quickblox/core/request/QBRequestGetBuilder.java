// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.core.request;

import java.util.*;

/** Conditions of a custom object query, all of which must hold; the server evaluates them. */
public class QBRequestGetBuilder {
    /** op is "eq", "gt" or "or"; eq and gt have one value. */
    public static final class Rule {
        public final String op, field;
        public final List<Object> values;
        Rule(String op, String field, Object[] values) {
            this.op = op;
            this.field = field;
            this.values = Arrays.asList(values.clone());
        }
    }

    /**
     * Only eq, gt and or exist here; the SDK's builder also offers other comparisons, sorting and
     * limits.
     */
    private final List<Rule> rules = new ArrayList<>();

    public void eq(String field, Object value) { rules.add(new Rule("eq", field, new Object[] {value})); }
    public void gt(String field, Object value) { rules.add(new Rule("gt", field, new Object[] {value})); }
    public void or(String field, Object... values) { rules.add(new Rule("or", field, values)); }
    public List<Rule> getRules() { return rules; }
}

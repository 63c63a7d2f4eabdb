// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.core.request;

import java.util.*;

/** Conditions of a custom object query, all of which must hold; the server evaluates them. */
public class QBRequestGetBuilder {
    /** op is "eq", "gt" or "or"; eq and gt have one value. */
    public static final class Rule {
        public final String op, field;
        public final List<Object> values;
        Rule(String op, String field, List<Object> values) { this.op = op; this.field = field; this.values = values; }
    }

    private final List<Rule> rules = new ArrayList<>();

    public QBRequestGetBuilder eq(String field, Object value) { return add("eq", field, value); }
    public QBRequestGetBuilder gt(String field, Object value) { return add("gt", field, value); }
    public QBRequestGetBuilder or(String field, Object... values) { return add("or", field, values == null ? new Object[0] : values); }
    public List<Rule> getRules() { return Collections.unmodifiableList(rules); }

    private QBRequestGetBuilder add(String op, String field, Object... values) {
        rules.add(new Rule(op, field, new ArrayList<>(Arrays.asList(values))));
        return this;
    }
}

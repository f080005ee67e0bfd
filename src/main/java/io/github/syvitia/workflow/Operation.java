/*
 * Defines a workflow step as a function that maps one string-keyed map to another.
 */
package io.github.syvitia.workflow;

import java.util.Map;
import java.util.function.UnaryOperator;

@FunctionalInterface
public interface Operation extends UnaryOperator<Map<String, Object>> {
}

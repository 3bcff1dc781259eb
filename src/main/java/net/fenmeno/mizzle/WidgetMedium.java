/*
 * Reports MEDIUM from kind(), its only override of Widgets.
 */
package net.fenmeno.mizzle;

public class WidgetMedium extends Widgets { @Override int kind() { return MEDIUM; } }

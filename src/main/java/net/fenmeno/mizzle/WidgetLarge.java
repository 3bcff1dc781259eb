/*
 * Reports LARGE from kind(), its only override of Widgets.
 */
package net.fenmeno.mizzle;

public class WidgetLarge extends Widgets { @Override int kind() { return LARGE; } }

/*
 * Reports SMALL from kind(), its only override of Widgets.
 */
package net.fenmeno.mizzle;

public class WidgetSmall extends Widgets { @Override int kind() { return SMALL; } }

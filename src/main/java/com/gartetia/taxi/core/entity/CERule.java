/*
 * Holds the rule text that CommandGetRule reads from get_rule's answer.
 */
package com.gartetia.taxi.core.entity;

public class CERule {
	public String mMsg; // 规则说明
}

package com.a9.cloudsearch.access.util;

/**
 * Whether a statement allows or denies access. The constant name is the JSON value.
 */
public enum Effect {
	Allow, Deny;
}

package com.a9.cloudsearch.access.util;

import java.util.Collection;

/**
 * An access policy: a version, an id and the statements it is made of.
 */
public interface Policy {

	Collection<Statement> getFragments();

	String getId();

	String getVersion();

}

package com.a9.cloudsearch.access.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * This class will represent an access policy.
 * 
 * An access policy will have a version, an id, and collection of Policy Fragments. 
 * 
 * Policy Fragments will give specifics regarding a policy effect.
 * 
 * 
 */
public class PolicyImpl implements Policy, Serializable {

	/**
	 *  Serialization version of this class
	 */
	private static final long serialVersionUID = 5796415119122236016L;

	private Collection<Statement> fragments;

	private String id;

	private String version;

	public PolicyImpl() {
		super();
		// Keeps insertion order. Adding the same statement object again has no effect.
		this.fragments = new LinkedHashSet<Statement>();
		// Empty until set. JSONBuilder replaces it with a random UUID.
		this.id = "";
		this.version = AccessPolicyConstants.POLICY_DEFAULT_VERSION;
	}

	public PolicyImpl(String id, String version,
			Collection<Statement> fragments) {
		super();
		// The given collection is stored, not copied, so addFragment() changes the caller's
		// collection.
		this.fragments = fragments;
		this.id = id;
		this.version = version;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.access.util.Policy#getFragments()
	 */
	public Collection<Statement> getFragments() {
		return fragments;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public void addFragment(Statement statement) {
		fragments.add(statement);
	}
}

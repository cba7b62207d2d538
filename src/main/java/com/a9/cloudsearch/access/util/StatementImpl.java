package com.a9.cloudsearch.access.util;

/**
 * Mutable holder. It does not override equals or hashCode, so sets compare statements by identity.
 */
public class StatementImpl implements Statement {

	private Action action;
	private Condition condition;
	private Effect effect;
	private Resource resource;
	private Principal principal;
	private String stmtId;

	/**
	 * 
	 * @param stmtId Unique ID identifying a statement
	 * @param effect Effect of the statement
	 * @param action Action the statement applies to
	 * @param resource Structured AWS identifier for a resource (resource type, some-uuid)
	 * @param condition Any other addition conditions which must be true for the action to take place
	 */
	public StatementImpl(String stmtId, Effect effect, Action action,
			Resource resource, Condition condition) {
		// This constructor leaves principal null, so the serialized statement carries no
		// Principal.
		super();
		this.stmtId = stmtId;
		this.effect = effect;
		this.action = action;
		this.resource = resource;
		this.condition = condition;
	}

	/**
	 * 
	 * @param stmtId Unique ID identifying a statement
	 * @param effect Effect of the statement
	 * @param action Action the statement applies to
	 * @param resource Structured AWS identifier for a resource (resource type, some-uuid)
	 * @param principal The account, user, role, or federated user to which a Statement applies
	 * @param condition Any other addition conditions which must be true for the action to take place
	 */
	public StatementImpl(String stmtId, Effect effect, Action action,
			Resource resource, Principal principal, Condition condition) {
		super();
		this.stmtId = stmtId;
		this.effect = effect;
		this.action = action;
		this.resource = resource;
		this.principal = principal;
		this.condition = condition;
	}

	/**
	 * All fields start null. Effect, Action, Resource and Condition must be set before JSONBuilder
	 * serializes the statement.
	 */
	public StatementImpl() {

	}

	/**
	 * Setter for the statement id
	 * 
	 * @param stmtId
	 *            The stmtId to set.
	 */
	public void setStatementId(String stmtId) {
		// The Sid is not checked for uniqueness here.
		this.stmtId = stmtId;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setEffect(Effect effect) {
		this.effect = effect;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	public Action getAction() {
		return action;
	}

	public Condition getCondition() {
		return condition;
	}

	public Effect getEffect() {
		return effect;
	}

	public Resource getResource() {
		return resource;
	}
	
	public Principal getPrincipal() {
		return principal;
	}

	public String getStatementId() {
		return stmtId;
	}

	
}

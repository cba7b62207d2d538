/*
 * Copies a Statement's resource, action, effect, condition IP values and principal values into a
 * value object. equalsIgnoreIps matches statements that differ only in their IPs, while equals and
 * hashCode also take in the IP set, so wrappers can live in hash sets. Because the IPs are held as
 * a set, their order and any duplicates do not affect equality.
 */
package com.a9.cloudsearch.service.util;

import com.a9.cloudsearch.access.util.Effect;
import com.a9.cloudsearch.access.util.Statement;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The values of a Statement, compared by value: resource, action, effect, IPs (as a set) and
 * principals.
 */
public class StatementWrapper {
  private final String resource;
  private final String action;
  private final Effect effect;
  private final Set<String> ips;
  private final Set<String> principals;

  public StatementWrapper(Statement statement) {
    this.resource = statement.getResource().getValue();
    this.action = statement.getAction().getValue();
    this.effect = statement.getEffect();
    this.ips = new HashSet<String>(statement.getCondition().getValues());
    // null when the statement has no principal
    this.principals = statement.getPrincipal() == null ? null : statement.getPrincipal().getValues();
  }

  public String getResource() {
    return resource;
  }

  public String getAction() {
    return action;
  }

  public Effect getEffect() {
    return effect;
  }

  public Set<String> getIps() {
    return ips;
  }

  public Set<String> getPrincipals() {
    return principals;
  }

  /**
   * Compares everything but the IPs.
   */
  public boolean equalsIgnoreIps(StatementWrapper other) {
    // When both sides have no principal, the two nulls compare equal through Objects.equals.
    return other != null && Objects.equals(resource, other.resource) && Objects.equals(action, other.action)
        && effect == other.effect && Objects.equals(principals, other.principals);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StatementWrapper && equalsIgnoreIps((StatementWrapper) o)
        && ips.equals(((StatementWrapper) o).ips);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal wrappers hash alike.
    return Objects.hash(resource, action, effect, ips, principals);
  }
}

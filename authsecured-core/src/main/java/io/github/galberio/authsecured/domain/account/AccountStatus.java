package io.github.galberio.authsecured.domain.account;

/** Administrative account enforcement state. */
public enum AccountStatus { ACTIVE, LOCKED, SUSPENDED }

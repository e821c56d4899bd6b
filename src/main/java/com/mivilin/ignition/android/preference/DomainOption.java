package com.mivilin.ignition.android.preference;

import java.io.Serializable;

/**
 * One login domain offered by a host: the name sent to the host, the text shown for it,
 * and whether it is the default (forced) domain.
 */
public class DomainOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final boolean isDefault;

	public DomainOption(String name, String value, boolean isDefault) {
		this.name = name;
		this.value = value;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isDefault() {
		return isDefault;
	}
}

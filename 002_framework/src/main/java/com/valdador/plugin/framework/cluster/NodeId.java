/*
 * Wraps a non-null node identifier that prints as the bare string; ONLY_NODE is a shared instance
 * with id default.
 */
package com.valdador.plugin.framework.cluster;

import lombok.NonNull;

public record NodeId(@NonNull String id) {
	
	public static final NodeId ONLY_NODE = new NodeId("default");
	
	@Override
	public String toString() {
		return id;
	}

	public static NodeId of(String id) {
		return new NodeId(id);
	}

}

// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

public interface Player {
    String getUsername();

    boolean isActive();
}

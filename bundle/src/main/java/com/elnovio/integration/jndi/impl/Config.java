/*
 * Declares an empty interface that has no members.
 */
package com.elnovio.integration.jndi.impl;

public interface Config {
    
}

package com.lanrodex.api.model;

/**
 * Shared by Genre and Person so either can supply a name.
 */
public interface Nameable
{
    public String getName();
}

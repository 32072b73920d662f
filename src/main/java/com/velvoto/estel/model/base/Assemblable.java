/*
 * assemble must run after parsing, once the lookup maps are filled.
 */
package com.velvoto.estel.model.base;

/**
 * A response whose items are joined from its lookup maps after parsing.
 */
public interface Assemblable {
    void assemble();
}

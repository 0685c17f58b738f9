package com.landelor.fluid.support;

/**
 * Supplies an edition's own content to the fluid screens.
 */
public interface FluidProvider {
}

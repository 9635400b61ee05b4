package com.zalralix.util;

/**
 * A reference whose value is created on first use.
 */
public interface MiLazyReference<T> extends MiReference<T> {

}

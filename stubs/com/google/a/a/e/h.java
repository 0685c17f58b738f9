// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): @JsonString, a
// numeric field that travels in JSON as a string.
package com.google.a.a.e;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface h {
}

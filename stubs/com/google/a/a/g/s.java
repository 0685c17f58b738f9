// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): @Key, a field
// that travels under its own name in a request's path, query or JSON body.
package com.google.a.a.g;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface s {
}

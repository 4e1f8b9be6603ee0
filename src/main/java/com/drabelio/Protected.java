package com.drabelio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose methods are implemented in a native library.
 */
@Target(ElementType.TYPE)
public @interface Protected {
}

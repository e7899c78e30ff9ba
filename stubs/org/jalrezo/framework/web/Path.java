// Stands in for the framework: marks a handler method, its path under the handler's address and who may call it.
package org.jalrezo.framework.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Path {

	String path() default "";

	boolean login() default false;

	String access() default "";

}

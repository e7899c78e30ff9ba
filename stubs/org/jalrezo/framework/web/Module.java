// Stands in for the framework: a module the host loads, as its descriptor names it.
package org.jalrezo.framework.web;

public class Module {

	String name;
	String pkg;
	String listener;

}

/*
 * Plain bean for one row of the page table. FrontController compares the user's level with
 * priority and builds handlerClass by name through its no-argument constructor.
 */
package com.velronia.sradef.pages;

/**
 * One page of the application: the operation name, the access level it needs (its priority: 0 anyone,
 * 1 a logged-in user, 2 the administrator) and the class of its handler.
 */
public class PageType {
	private String name;
	private int priority;
	private String handlerClass;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}
}

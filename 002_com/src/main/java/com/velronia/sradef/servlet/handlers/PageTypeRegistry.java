/*
 * Maps operation names to page types in one shared instance; the concurrent map lets registration
 * and lookup run on different threads.
 */
package com.velronia.sradef.servlet.handlers;

import com.velronia.sradef.pages.PageType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operations the front controller knows, by name.
 */
public final class PageTypeRegistry {
	private static final PageTypeRegistry instance = new PageTypeRegistry();

	private final Map<String, PageType> pages = new ConcurrentHashMap<String, PageType>();

	private PageTypeRegistry() {
	}

	public static PageTypeRegistry getInstance() {
		return instance;
	}

	/** Adds the page, or replaces the one of the same name. */
	public void register(PageType pageType) {
		pages.put(pageType.getName(), pageType);
	}

	public PageType get(String name) {
		// ConcurrentHashMap rejects null keys, so a null name is answered with null here instead
		// of an exception.
		return name == null ? null : pages.get(name);
	}
}
